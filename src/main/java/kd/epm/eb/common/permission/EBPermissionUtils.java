/*
 * Loads perm_permitem into an item-id-to-name map on the first getPermItem call and keeps it in
 * the one shared instance; callers get a read-only view.
 */
package kd.epm.eb.common.permission;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The permission items (perm_permitem), loaded once.
 */
public class EBPermissionUtils {
    private static final EBPermissionUtils INSTANCE = new EBPermissionUtils();

    /**
     * Volatile, so a thread that sees it non-null also sees the fully built map.
     */
    private volatile PermItem permItem;

    private EBPermissionUtils() {
    }

    public static EBPermissionUtils getInstance() {
        return INSTANCE;
    }

    public PermItem getPermItem() {
        if (permItem == null) {
            synchronized (this) {
                // Checked again under the lock so that two threads racing past the first check
                // query the table only once.
                if (permItem == null) {
                    permItem = new PermItem();
                }
            }
        }
        return permItem;
    }

    /** The permission items: item id to its name. */
    public static class PermItem {
        private final Map<String, String> permItemsMap = new LinkedHashMap<>();

        PermItem() {
            for (DynamicObject item : QueryServiceHelper.query("perm_permitem", "id,name", null)) {
                permItemsMap.put(item.getString("id"), item.getString("name"));
            }
        }

        public Map<String, String> getPermItemsMap() {
            return Collections.unmodifiableMap(permItemsMap);
        }
    }
}

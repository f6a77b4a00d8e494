package kd.epm.eb.common.utils;

import java.util.Map;
import java.util.function.BiPredicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks before data is written.
 */
public class CommonCheckUtil {

    /**
     * True when a data lock of the model (eb_datalock: "Dimension=Member" pairs joined by ';') covers the member
     * combination (dimension number to member number), so the write is not allowed. Locks hold for the whole model,
     * whatever the business model.
     */
    public static boolean checkDataLock(Long modelId, Long busModelId, Map<String, String> memberMap) {
        return isLocked(modelId, (dim, member) -> member.equals(memberMap.get(dim)));
    }

    /** True when a data lock of the model has each of its pairs (dimension number, member number) covered. */
    public static boolean isLocked(Long modelId, BiPredicate<String, String> covers) {
        for (DynamicObject lock : QueryServiceHelper.query("eb_datalock", "members", new QFilter("model", "=", modelId).toArray())) {
            boolean covered = true;
            for (String pair : lock.getString("members").split(";")) {
                String[] dimMember = pair.split("=", 2);
                covered &= covers.test(dimMember[0], dimMember[1]);
            }
            if (covered) {
                return true;
            }
        }
        return false;
    }
}

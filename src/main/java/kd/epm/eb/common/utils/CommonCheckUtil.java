package kd.epm.eb.common.utils;

import java.util.Map;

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
        for (DynamicObject lock : QueryServiceHelper.query("eb_datalock", "members", new QFilter("model", "=", modelId).toArray())) {
            boolean covered = true;
            for (String pair : lock.getString("members").split(";")) {
                String[] dimMember = pair.split("=", 2);
                covered &= dimMember[1].equals(memberMap.get(dimMember[0]));
            }
            if (covered) {
                return true;
            }
        }
        return false;
    }
}

package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Facts about entity rows.
 */
public class EntityUtils {

    /** The number of the entity (form) the row belongs to. */
    public static String getEntityNumber(DynamicObject obj) {
        return obj.getDataEntityType().getName();
    }
}

package kd.epm.eb.common.ebcommon.common.util;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * New global ids.
 */
public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }
}

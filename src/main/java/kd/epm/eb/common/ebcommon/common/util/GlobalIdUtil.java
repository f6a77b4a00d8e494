/*
 * Delegates to the GlobalIdUtil of the utils package and returns its long id unchanged.
 */
package kd.epm.eb.common.ebcommon.common.util;

/**
 * New global ids.
 */
public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return kd.epm.eb.common.utils.GlobalIdUtil.genGlobalLongId();
    }
}

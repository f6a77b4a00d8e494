/*
 * Hands out new ids from the platform's global id generator, singly as numbers or in batches as
 * decimal text.
 */
package kd.epm.eb.common.utils;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * New global ids.
 */
public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }

    /** count new ids, as text. */
    public static String[] genStringIds(int count) {
        // A count of 0 yields an empty array.
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(DBServiceHelper.genGlobalLongId());
        }
        return ids;
    }
}

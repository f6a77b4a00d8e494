package kd.epm.eb.business.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of business checks.
 */
public class BusinessTipUtils {

    /** A bill type whose parameter leaves the internal company off has rows that give one. */
    public static String adjustICEntry(String billTypeName) {
        return ResManager.loadResFormat("%1未启用往来组织，分录不能录入往来组织。", "BusinessTipUtils_0", "epm-eb-business", billTypeName);
    }

    /** A required field of a row is empty. */
    public static String entryMustInput(int row, String fieldName) {
        return ResManager.loadResFormat("第%1行分录的%2不能为空。", "BusinessTipUtils_1", "epm-eb-business", row, fieldName);
    }
}

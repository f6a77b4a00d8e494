package kd.epm.eb.common.utils;

import kd.epm.eb.control.utils.BgRegisterUtils;

/**
 * The operations of a bill that budget control takes part in.
 */
public class OpBizRuleUtils {

    /** The registered operation keys of the bill, comma-separated; throws when the bill is not registered. */
    public static String checkOperation(String entityNumber) {
        String operations = BgRegisterUtils.getRegisterOrThrow(entityNumber).getString("operations");
        return operations == null ? "" : operations;
    }
}

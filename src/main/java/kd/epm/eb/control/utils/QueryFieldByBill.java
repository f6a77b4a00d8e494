package kd.epm.eb.control.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The bill fields that budget control reads, from the bill's registration.
 */
public class QueryFieldByBill {

    /**
     * The registered fields (org, date, amount, each dimension's field); with withBillKeys also id and billno;
     * with headerOnly without the fields of the entry. Empty for a bill that is not registered.
     */
    public static Set<String> queryFieldByDefault(String entityNumber, boolean withBillKeys, boolean headerOnly) {
        Set<String> fields = new LinkedHashSet<>();
        DynamicObject register = BgRegisterUtils.getRegister(entityNumber);
        if (register == null) {
            return fields;
        }
        if (withBillKeys) {
            fields.add("id");
            fields.add("billno");
        }
        fields.add(register.getString("orgfield"));
        fields.add(register.getString("datefield"));
        fields.add(register.getString("amountfield"));
        for (DynamicObject dim : register.getDynamicObjectCollection("entryentity")) {
            if (StringUtils.isNotEmpty(dim.getString("field"))) {
                fields.add(dim.getString("field"));
            }
        }
        String entry = register.getString("billentry");
        if (headerOnly && StringUtils.isNotEmpty(entry)) {
            fields.removeIf(f -> f.startsWith(entry + "."));
        }
        return fields;
    }

    /** True when every registered field is on the bill's header (the registration names no entry). */
    public static boolean isSimpleField(String entityNumber) {
        return StringUtils.isEmpty(BgRegisterUtils.getRegisterOrThrow(entityNumber).getString("billentry"));
    }
}

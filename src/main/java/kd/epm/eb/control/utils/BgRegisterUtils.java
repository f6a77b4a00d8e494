package kd.epm.eb.control.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The registrations of business bills for budget control (eb_bgregister): the model and business model, the
 * bill's org, business-date and amount fields, the entry its rows come from (none for a bill of header fields
 * only), the operations that take budget, and per dimension (entryentity) the bill field, or the fixed member,
 * that gives its member.
 */
public class BgRegisterUtils {

    /** The registration of the bill entity, or null. */
    public static DynamicObject getRegister(String entityNumber) {
        return BusinessDataServiceHelper.loadSingle("eb_bgregister", "id", new QFilter("billentity", "=", entityNumber).toArray());
    }

    /** As getRegister, throwing when the bill entity is not registered. */
    public static DynamicObject getRegisterOrThrow(String entityNumber) {
        DynamicObject register = getRegister(entityNumber);
        if (register == null) {
            throw new KDBizException(ResManager.loadKDString("单据%s未注册预算控制。", "BgRegisterUtils_0", "epm-eb-control", entityNumber));
        }
        return register;
    }

    /** The org, business-date and amount fields of the bill; none when it is not registered. */
    public static String[] queryRegisterBizUnit(String entityNumber) {
        DynamicObject register = getRegister(entityNumber);
        return register == null ? new String[0] : new String[]{register.getString("orgfield"),
                register.getString("datefield"), register.getString("amountfield")};
    }
}

package kd.epm.eb.common.utils.controlParamsSetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * The control parameters of adjustment bills per model and bill type (eb_controlparamset: a value per parameter).
 */
public class ControlParamsSettingUtil {

    /** Whether adjustment bills of the type show the internal company. */
    public static boolean isAdjustInternalCompany(Long modelId, String billType) {
        return "1".equals(getParam(modelId, billType, "adjustinternalcompany"));
    }

    /** Whether the reducing entries of adjustment bills of the type occupy budget when submitted. */
    public static boolean isOpenReduceBill(Long modelId, String billType) {
        return "1".equals(getParam(modelId, billType, "openreducebill"));
    }

    /** The AuditTrail member that balances of adjustment bills are read at; EntityInput when none is set. */
    public static String getAuditTrailShow(Long modelId, String formType, boolean isEbOrBg) {
        String member = getParam(modelId, formType, "audittrail");
        return member == null ? "EntityInput" : member;
    }

    /** The value of the parameter for the model and bill type; null when it is unset. */
    public static String getParam(Long modelId, String billType, String param) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_controlparamset", "value",
                new QFBuilder("model", "=", modelId).add("billtype", "=", billType).add("param", "=", param).toArray());
        return row == null ? null : row.getString("value");
    }
}

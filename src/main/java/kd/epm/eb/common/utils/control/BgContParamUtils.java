package kd.epm.eb.common.utils.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * The control-manager flags of a bill entity and org (eb_bgcontparam): controlled, show the balance, check member
 * permissions, show the over-budget message. A row for org 0 serves every org without its own; none: all false.
 */
public class BgContParamUtils {
    private static final String FIELDS = "control,showbalance,checkmemperm,showbeyondmsg";

    public static boolean[] getManagerParam(String entityNumber, Long orgUnitId) {
        DynamicObject row = query(entityNumber, orgUnitId);
        if (row == null) {
            row = query(entityNumber, 0L);
        }
        String[] fields = FIELDS.split(",");
        boolean[] params = new boolean[fields.length];
        for (int i = 0; row != null && i < fields.length; i++) {
            params[i] = row.getBoolean(fields[i]);
        }
        return params;
    }

    private static DynamicObject query(String entityNumber, Long orgUnitId) {
        return QueryServiceHelper.queryOne("eb_bgcontparam", FIELDS,
                new QFBuilder("entitynumber", "=", entityNumber).add(new QFilter("org", "=", orgUnitId)).toArray());
    }

    public static boolean isControl(boolean[] params) {
        return params[0];
    }

    public static boolean isShowBalance(boolean[] params) {
        return params[1];
    }

    public static boolean isShowCheckMemPermission(boolean[] params) {
        return params[2];
    }

    public static boolean isShowBeyondMessage(boolean[] params) {
        return params[3];
    }
}

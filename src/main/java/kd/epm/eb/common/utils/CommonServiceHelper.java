package kd.epm.eb.common.utils;

import org.apache.commons.lang3.exception.ExceptionUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Small helpers shared by the services.
 */
public class CommonServiceHelper {

    /** The full stack trace of the error as text, for an upgrade result or a log. */
    public static String getStackTraceStr(Throwable e) {
        return ExceptionUtils.getStackTrace(e);
    }

    /** The id of the model's business model (eb_businessmodel) of that number, or null. */
    public static Long getBusModelIdByNumber(Long modelId, String number) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_businessmodel", "id",
                new QFilter("model", "=", modelId).and("number", "=", number).toArray());
        return row == null ? null : row.getLong("id");
    }
}

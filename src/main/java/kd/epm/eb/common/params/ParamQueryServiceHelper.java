package kd.epm.eb.common.params;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The parameters of a model (eb_param: model, number, value; model 0 holds the system parameters). A parameter
 * with child keys keeps them as a JSON object in its value.
 */
public class ParamQueryServiceHelper {

    public static boolean getBoolean(Long modelId, ParamEnum param) {
        return isTrue(getString(modelId, param.name()));
    }

    /** The id under the child key of the parameter; 0 when it is unset. */
    public static Long getChildLong(Long modelId, ParamEnum param, String childKey) {
        String value = getString(modelId, param.name());
        return value == null ? 0L : JSON.parseObject(value).getLongValue(childKey);
    }

    /** The value of the parameter of that number, or null when it is unset. */
    public static String getString(Long modelId, String number) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_param", "value",
                new QFilter("model", "=", modelId).and("number", "=", number).toArray());
        return row == null ? null : row.getString("value");
    }

    public static boolean isTrue(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}

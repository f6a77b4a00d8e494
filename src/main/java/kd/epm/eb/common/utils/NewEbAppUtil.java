package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Defaults of a model's base data.
 */
public class NewEbAppUtil {

    /** The model's first row of the entity (by id) that passes the filter; null when none. */
    public static DynamicObject getDefaultObj(String entityName, Long modelId, String selectFields, QFilter filter) {
        QFBuilder builder = new QFBuilder("model", "=", modelId);
        if (filter != null) {
            builder.add(filter);
        }
        DynamicObject first = QueryServiceHelper.queryOne(entityName, "id", builder.toArray());
        return first == null ? null : BusinessDataServiceHelper.loadSingle(first.get("id"), entityName);
    }
}

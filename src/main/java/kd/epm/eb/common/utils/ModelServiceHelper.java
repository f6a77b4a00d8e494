package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Looks models (epm_model) up.
 */
public class ModelServiceHelper {

    /** The id of the model shown under that number, or null when there is none. */
    public static Long getModelIdByShowNumber(String number) {
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("shownumber", "=", number).toArray());
        return model == null ? null : model.getLong("id");
    }
}

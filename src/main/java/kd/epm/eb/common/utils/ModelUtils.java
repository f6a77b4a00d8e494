package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizModel;

/**
 * Looks models up.
 */
public class ModelUtils {

    /** The model of that id, or null. */
    public static BizModel getBizModel(Long modelId) {
        DynamicObject row = QueryServiceHelper.queryOne("epm_model", "id,number,reporttype", new QFilter("id", "=", modelId).toArray());
        return row == null ? null : new BizModel(row);
    }
}

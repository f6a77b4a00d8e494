package kd.epm.eb.business.openapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Look-ups of the open API by the numbers that callers outside the product know: a model by its show number,
 * a data set of a model by its number and name. Null when nothing matches.
 */
public class BcmQueryService {

    private static final BcmQueryService INSTANCE = new BcmQueryService();

    public static BcmQueryService getInstance() {
        return INSTANCE;
    }

    /** The model (id, shownumber, name) shown under that number. */
    public DynamicObject queryModel(String modelNumber) {
        return QueryServiceHelper.queryOne("epm_model", "id,shownumber,name",
                new QFilter("shownumber", "=", modelNumber).toArray());
    }

    /** The data set (id, number, name) of the model with both that number and that name. */
    public DynamicObject queryDataSet(String dataSetNumber, String dataSetName, Long modelId) {
        QFilter filter = new QFilter("model", "=", modelId).and("number", "=", dataSetNumber).and("name", "=", dataSetName);
        return QueryServiceHelper.queryOne("eb_dataset", "id,number,name", filter.toArray());
    }
}

package kd.epm.eb.business.erp.receive;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The objects a group distributed to a model (eb_erpmappingrelation): the group controls them, the model may not
 * change them.
 */
public class ErpMappingRelationService {
    private static final ErpMappingRelationService INSTANCE = new ErpMappingRelationService();

    public static ErpMappingRelationService getInstance() {
        return INSTANCE;
    }

    /** Whether the object of that number of the entity was distributed to the model by the group. */
    public boolean isErpControlNum(Long modelId, String entityNumber, String number) {
        QFilter filter = new QFilter("model", "=", modelId).and("entitynumber", "=", entityNumber).and("number", "=", number);
        return QueryServiceHelper.exists("eb_erpmappingrelation", filter.toArray());
    }
}

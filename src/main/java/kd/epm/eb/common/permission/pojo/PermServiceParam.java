package kd.epm.eb.common.permission.pojo;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * What the member permission services share: the model (through its cache) and the business model.
 */
public class PermServiceParam {
    private IModelCacheHelper modelCacheHelper;
    private Long bizModeId;
    private boolean bgmdModel;

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
        // a model of several business models needs the request to name one
        bgmdModel = QueryServiceHelper.query("eb_businessmodel", "id",
                new QFilter("model", "=", getModelId()).toArray()).size() > 1;
    }

    public Long getModelId() {
        return modelCacheHelper.getModelobj().getId();
    }

    public Long getBizModeId() {
        return bizModeId;
    }

    public void setBizModeId(Long bizModeId) {
        this.bizModeId = bizModeId;
    }

    public boolean isBgmdModel() {
        return bgmdModel;
    }
}

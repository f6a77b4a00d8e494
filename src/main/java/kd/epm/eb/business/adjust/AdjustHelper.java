package kd.epm.eb.business.adjust;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.service.ExpenseAdjustBillService;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.adjust.service.OverallAdjustBillService;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;

/**
 * Parameters and services of adjustment bills.
 */
public class AdjustHelper {

    public static IAdjustBillService getInstance(AdjustBillEnum kind) {
        return kind == AdjustBillEnum.EXPENSE ? new ExpenseAdjustBillService() : new OverallAdjustBillService();
    }

    /** Whether bills of the type may hold several rows of one dimension combination. */
    public static boolean isAllowSameDim(Long modelId, String billType) {
        return "1".equals(ControlParamsSettingUtil.getParam(modelId, billType, "allowsamedim"));
    }

    /** Whether a row's final budget may go below zero on bills of the type. */
    public static boolean isAllowNegative(Long modelId, String billType) {
        return "1".equals(ControlParamsSettingUtil.getParam(modelId, billType, "allownegative"));
    }

    /** Whether the dataset has the internal company dimension; answers are kept in the map by dataset id. */
    public static boolean isHasInternalCompany(Long modelId, Long datasetId, Map<Long, Boolean> cache) {
        return cache.computeIfAbsent(datasetId, id -> ModelCacheContext.getOrCreate(modelId).getDimensionList(id).stream()
                .anyMatch(d -> SysDimensionEnum.InternalCompany.getNumber().equals(d.getNumber())));
    }

    /** The dataset of an account member. */
    public static Long getDatasetId(Long accountId) {
        DynamicObject account = QueryServiceHelper.queryOne("epm_accountmembertree", "dataset", new QFilter("id", "=", accountId).toArray());
        return account == null ? 0L : account.getLong("dataset");
    }

    /** The name of the bill type. */
    public static String getParamString(String billType) {
        return EbAdjBillTypeEnum.adjust.getNumber().equals(billType)
                ? ResManager.loadKDString("调整单", "AdjustHelper_0", "epm-eb-business")
                : ResManager.loadKDString("调剂单", "AdjustHelper_1", "epm-eb-business");
    }

    /** The AuditTrail member adjustments are posted to: the model parameter's adjust_small, else EntityInput. */
    public static String getPostAuditTrail(Long modelId) {
        Long id = ParamQueryServiceHelper.getChildLong(modelId, ParamEnum.BG004, "adjust_small");
        Member member = id == 0L ? null : ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.AuditTrail.getNumber(), 0L, id);
        return member == null ? "EntityInput" : member.getNumber();
    }
}

package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * The balance check of adjustment bills: whether it applies, and the amounts of the bill's rows by their members.
 */
public class BudgetAdjustCheckUtils {

    /**
     * True when the AuditTrail member balances are read at covers the one adjustments are posted to, so that what a
     * bill adjusts shows in the balance it is checked against.
     */
    public static boolean checkAuditTrailParamRelation(Long modelId, String billType) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        String show = ControlParamsSettingUtil.getAuditTrailShow(modelId, billType, ModelUtil.isEbOrBgModel(modelId));
        return BgControlUtils.isAtOrBelow(cache.getMember(SysDimensionEnum.AuditTrail.getNumber(), 0L,
                AdjustHelper.getPostAuditTrail(modelId)), show);
    }

    /** True when the model (an EB model: bizModelId 0) or the business model has user-defined dimensions. */
    public static boolean checkCustomDimExist(Long modelId, Long bizModelId) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        return (bizModelId == 0L ? cache.getDimensionList() : cache.getDimensionListByBusModel(bizModelId)).stream()
                .anyMatch(d -> !d.isPreset());
    }

    /**
     * The rows' adjusted ("adjustValue") or submitted ("submitValue") amounts, summed by the rows' members; a key
     * holds the members as "Dimension=Member" pairs sorted by dimension and joined by ';'.
     */
    public static Map<String, BigDecimal> getAdjustValueMap(List<CompareDataPojo> rows, String valueType, String billType) {
        Map<String, BigDecimal> values = new HashMap<>(16);
        for (CompareDataPojo row : rows) {
            BigDecimal value = "submitValue".equals(valueType) ? row.getSubmitValue() : row.getAdjustdata();
            if (value != null) {
                values.merge(toKey(row), value, BigDecimal::add);
            }
        }
        return values;
    }

    private static String toKey(CompareDataPojo row) {
        Map<String, String> members = new TreeMap<>();
        boolean eb = !StringUtils.isEmpty(row.getYearNumber());
        members.put(eb ? SysDimensionEnum.Period.getNumber() : SysDimensionEnum.BudgetPeriod.getNumber(), row.getPreiod());
        members.put(SysDimensionEnum.Year.getNumber(), row.getYearNumber());
        members.put(SysDimensionEnum.Entity.getNumber(), row.getOrgnumber());
        members.put(SysDimensionEnum.Account.getNumber(), row.getAccountNumber());
        members.put(SysDimensionEnum.Version.getNumber(), row.getVersionNumber());
        members.put(SysDimensionEnum.Currency.getNumber(), row.getCurrencyNumber());
        members.put(SysDimensionEnum.DataType.getNumber(), row.getDatatypeNumber());
        members.put(SysDimensionEnum.ChangeType.getNumber(), row.getChangetypeNumber());
        members.put(SysDimensionEnum.Metric.getNumber(), row.getMetricNumber());
        members.put(SysDimensionEnum.InternalCompany.getNumber(), row.getInternalCompanyNumber());
        if (row.getCustomdimMemberMap() != null) {
            members.putAll(row.getCustomdimMemberMap());
        }
        StringBuilder key = new StringBuilder();
        members.forEach((dim, member) -> {
            if (StringUtils.isNotEmpty(member)) {
                key.append(key.length() == 0 ? "" : ";").append(dim).append('=').append(member);
            }
        });
        return key.toString();
    }
}

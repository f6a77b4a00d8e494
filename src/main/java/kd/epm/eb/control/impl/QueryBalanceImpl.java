/*
 * For each member row, the first row loads the model, cache, settings, datasets and record-table
 * layout once, and later rows reuse them. Each row's members are resolved, its setting matched on
 * the request-side Entity, and one BudgetBalance built per control type. The budget comes from the
 * cube measure FIELD_MONEY. What is taken is the record-table sum plus the cube measure
 * FIELD_OCCUPATION. The budget side may differ from the request side in its Entity (centralized
 * pooling) and its period (widened to the type's period).
 */
package kd.epm.eb.control.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.impl.model.ControlSetting;
import kd.epm.eb.control.utils.BgControlUtils;

/**
 * Computes balances. For each member row and control type: the period member is replaced by the period of that
 * type containing it; the budget is the sum of the cube cells at the leaves below each member (in the business
 * model's datasets, or the EB model's own cube); what is taken is the sum of the amounts of the control records
 * at or below each member, and of what submitted adjustment bills occupy in the cubes; the balance is the budget
 * less what is taken.
 */
public class QueryBalanceImpl {
    private final IControlParameter parameter;
    /**
     * Null until the first row is queried; init then fills it and the fields below, so the model
     * is fixed by the first row's parameter.
     */
    private IModelCacheHelper cache;
    private BizModel model;
    private Long bizModelId;
    private List<ControlSetting> settings;
    /**
     * A single null entry stands for the EB model's own cube; otherwise there is one entry per
     * dataset of the business model.
     */
    private List<Dataset> datasets;
    private String recordTable;
    /**
     * Empty when the record table has no columns, which makes readOccupation return zero without
     * querying.
     */
    private List<String> recordColumns;
    private Map<String, String> dimColumns;

    public QueryBalanceImpl(IControlParameter parameter) {
        this.parameter = parameter;
    }

    public Collection<IBudgetBalance> queryMemberBalance() {
        List<IBudgetBalance> balances = new ArrayList<>();
        // Rows are processed in order; each adds one balance per control type, or none when an
        // actual control rule leaves it out.
        for (Map<String, String> row : parameter.getCalcParameter().getMembers()) {
            balances.addAll(queryRowBalance(row));
        }
        return balances;
    }

    /** One balance per control type of the row; none when only rows under a setting are asked for and it has none. */
    public List<BudgetBalance> queryRowBalance(Map<String, String> row) {
        CalcMemberParameter calc = parameter.getCalcParameter();
        if (cache == null) {
            init(calc);
        }
        Map<String, Member> members = new LinkedHashMap<>();
        for (Dimension dim : cache.getDimensionList()) {
            String number = row.get(dim.getNumber());
            // A dimension the row does not name is absent from both member maps, so neither the
            // cube reads nor the record filter restrict it.
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            // An unknown member number stops the whole query with an error rather than skipping
            // the row.
            Member member = cache.getMember(dim.getNumber(), 0L, number);
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("维度%1不存在维度成员%2。", "QueryBalanceImpl_0", "epm-eb-control", dim.getNumber(), number));
            }
            members.put(dim.getNumber(), member);
        }
        // A row without an Entity passes null, so match skips the parent walk and returns the
        // every-org setting or null.
        ControlSetting setting = ControlSetting.match(settings, members.get("Entity"));
        if (calc.isHasActControlRule() && setting == null) {
            return Collections.emptyList();
        }
        // A copy, so the centralized org and the widened period change only the budget side while
        // the request side keeps what was asked.
        Map<String, Member> budgetMembers = new LinkedHashMap<>(members);
        // Example: a row at org B matched to a centralized setting for org A gets Entity A here,
        // so its budget and occupation are read over A's subtree.
        if (parameter.isQueryCentralized() && setting != null && setting.isCentralized()) {
            budgetMembers.put("Entity", cache.getMember("Entity", 0L, setting.getOrg()));
        }
        // The setting's single type replaces the asked types only when the set query rule is on
        // and a setting matched; otherwise the asked types are used.
        Collection<String> types = calc.isHasSetQueryRule() && setting != null
                ? Collections.singletonList(setting.getType().getNumber()) : calc.getTypes();
        // BudgetPeriod wins when the row names both dimensions.
        String periodDim = members.containsKey("BudgetPeriod") ? "BudgetPeriod" : "Period";
        List<BudgetBalance> balances = new ArrayList<>();
        for (String typeNumber : types) {
            BgControlSettingTypeEnum type = BgControlSettingTypeEnum.getByNumber(typeNumber);
            // The period is recomputed from the asked period on every pass, so each type starts
            // from the request rather than from the previous type's widened period.
            if (members.containsKey(periodDim)) {
                budgetMembers.put(periodDim, controlPeriod(members.get(periodDim), type));
            }
            BudgetBalance balance = new BudgetBalance(model, type, setting);
            budgetMembers.forEach((dim, m) -> balance.getMembers(true).put(dim, BgControlUtils.toMember(cache, dim, m)));
            members.forEach((dim, m) -> balance.getMembers(false).put(dim, BgControlUtils.toMember(cache, dim, m)));
            balance.setBudget(readBudget(budgetMembers, FacTabFieldDefEnum.FIELD_MONEY));
            // Example: a budget of 1000, records summing to 300 and adjustments occupying 200 give
            // an occupation of 500 and a balance of 500.
            balance.setOccupation(readOccupation(budgetMembers).add(readBudget(budgetMembers, FacTabFieldDefEnum.FIELD_OCCUPATION)));
            balances.add(balance);
        }
        return balances;
    }

    private void init(CalcMemberParameter calc) {
        Long modelId = calc.getModelId();
        model = ModelUtils.getBizModel(modelId);
        cache = ModelCacheContext.getOrCreate(modelId);
        if (model == null || cache == null) {
            throw new KDBizException(ResManager.loadKDString("模型不存在：%s", "QueryBalanceImpl_1", "epm-eb-control", modelId));
        }
        // A missing or zero business model id falls back to the model's control business model,
        // which also selects the settings and the record table below.
        bizModelId = calc.getBizModelId() == null || calc.getBizModelId() == 0L ? model.getControlBusModelId() : calc.getBizModelId();
        settings = ControlSetting.load(modelId, bizModelId);
        datasets = new ArrayList<>();
        if (model.isEBByModel()) {
            datasets.add(null);
        } else {
            for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id,number,name,businessmodel",
                    new QFilter("businessmodel", "=", bizModelId).toArray())) {
                datasets.add(Dataset.of(row));
            }
        }
        recordTable = BgControlUtils.getBgControlRecordTable(modelId, bizModelId);
        // Read once here, so readOccupation can tell which optional columns (fstatus, user-defined
        // dimension columns) this table has.
        recordColumns = DB.getColumnNames(BgBaseConstant.epm, recordTable);
        dimColumns = BgControlUtils.getRecordColumns(modelId);
    }

    /** The member itself or the nearest parent that is a period of the type; the member when none is. */
    private static Member controlPeriod(Member period, BgControlSettingTypeEnum type) {
        // Walks up from the asked member. If only a parent is a period of the type, that parent's
        // range is checked instead of the asked member.
        for (Member m = period; m != null; m = m.getParent()) {
            if (type.isPeriodOf(m.getNumber())) {
                return m;
            }
        }
        // Falls back to the asked member when no member on the way up is a period of the type.
        return period;
    }

    /** The sum of the measure (the budget, or what submitted adjustment bills occupy) at the leaves below the members. */
    private BigDecimal readBudget(Map<String, Member> members, FacTabFieldDefEnum measure) {
        Member account = members.get("Account");
        BigDecimal total = BigDecimal.ZERO;
        for (Dataset dataset : datasets) {
            // An account tied to a dataset reads only that dataset. An account without a dataset
            // id, or a row without an account, reads every dataset.
            if (dataset != null && account != null && account.getDatasetId() != null && !account.getDatasetId().equals(dataset.getId())) {
                continue;
            }
            List<Dimension> dims = dataset == null ? cache.getDimensionList() : cache.getDimensionList(dataset.getId());
            Map<String, Member> cubeMembers = new LinkedHashMap<>(members);
            // Drops members of dimensions the dataset (or the model cube) lacks, so each cube is
            // asked only on its own dimensions.
            cubeMembers.keySet().retainAll(dims.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            total = total.add(ShrekOlapServiceHelper.sumAtLeaves(cache.getModelobj(), dataset, cubeMembers, measure.getField()));
        }
        return total;
    }

    /** The amounts of the control records at or below each member (ChangeType aside: records hold their own). */
    private BigDecimal readOccupation(Map<String, Member> members) {
        if (recordColumns.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // The model id is bound as a parameter; the table name comes from getBgControlRecordTable.
        SqlBuilder sql = new SqlBuilder().append("select sum(famount) famount from " + recordTable + " where fmodelid = ?", model.getId());
        // Only tables with a status column are filtered, dropping status '0' records and records
        // marked as replaced.
        if (recordColumns.contains("fstatus")) {
            sql.append(" and fstatus <> '0' and " + BgControlUtils.NOT_REPLACED);
        }
        members.forEach((dim, m) -> {
            String column = dimColumns.get(dim);
            // A dimension is filtered only when it maps to a column the table has and is not
            // ChangeType. The filter is an IN over the member and all its children.
            if (column != null && !"fctid".equals(column) && recordColumns.contains(column)) {
                sql.append(" and ").appendIn(column, m.getRange(RangeEnum.INCLUDE_ALL_CHILDREN).stream().map(Member::getId).toArray());
            }
        });
        try (DataSet ds = DB.queryDataSet("queryOccupation", BgBaseConstant.epm, sql)) {
            // A sum over no matching records comes back null and is read as zero. Any other amount
            // loses its trailing zeros, e.g. 200.000000 becomes 200.
            BigDecimal amount = ds.hasNext() ? ds.next().getBigDecimal("famount") : null;
            return amount == null ? BigDecimal.ZERO : BgControlUtils.plain(amount);
        }
    }
}

package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * The adjust service of EB models: a row's cell lies in the model's own cube. The budget is read at the AuditTrail
 * member balances are read at; adjustments and occupied amounts are written at the one adjustments are posted to.
 */
public class ExpenseAdjustBillService implements IAdjustBillService {

    @Override
    public Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill bill) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(bill.getModelId());
        String show = ControlParamsSettingUtil.getAuditTrailShow(bill.getModelId(), bill.getBillType(),
                ModelUtil.isEbOrBgModel(bill.getModelId()));
        Map<String, List<Pair<Integer, BigDecimal>>> budgets = new LinkedHashMap<>();
        for (AdjustBill.Row row : bill.getRows()) {
            Map<String, String> members = cellMembers(cache, row, show);
            Map<String, Member> cell = new LinkedHashMap<>();
            members.forEach((dim, number) -> cell.put(dim, cache.getMember(dim, 0L, number)));
            BigDecimal budget = ShrekOlapServiceHelper.sumAtLeaves(cache.getModelobj(), getDataset(cache, row), cell,
                    FacTabFieldDefEnum.FIELD_MONEY.getField());
            budgets.computeIfAbsent(members.toString(), k -> new ArrayList<>()).add(new Pair<>(row.getIndex(), budget));
        }
        return budgets;
    }

    @Override
    public void saveBudgetData2Olap(AdjustBill bill, boolean isAudit) {
        save(bill, FacTabFieldDefEnum.FIELD_MONEY, false, isAudit ? BigDecimal.ONE : BigDecimal.ONE.negate());
    }

    @Override
    public void saveOccupyData2Olap(AdjustBill bill, boolean isSubmit) {
        save(bill, FacTabFieldDefEnum.FIELD_OCCUPATION, true, isSubmit ? BigDecimal.ONE.negate() : BigDecimal.ONE);
    }

    /** Adds each row's adjustment times sign to the measure at the row's cell (only reducing rows when asked). */
    private void save(AdjustBill bill, FacTabFieldDefEnum measure, boolean reducingOnly, BigDecimal sign) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(bill.getModelId());
        String post = AdjustHelper.getPostAuditTrail(bill.getModelId());
        for (AdjustBill.Row row : bill.getRows()) {
            BigDecimal value = row.getAdjustData().multiply(sign);
            if (value.signum() == 0 || reducingOnly && row.getAdjustData().signum() >= 0) {
                continue;
            }
            Map<String, String> members = cellMembers(cache, row, post);
            SaveCommandInfo command = new SaveCommandInfo();
            command.addDimensions(members.keySet().toArray(new String[0]));
            command.setMeasures(new String[]{measure.getField()});
            command.setIncrement(true);
            List<Object> cell = new ArrayList<>(members.values());
            cell.add(value);
            OlapConnection connection = ShrekOlapServiceHelper.getConnection(cache.getModelobj(), getDataset(cache, row));
            try {
                connection.save(command, Collections.singletonList(cell.toArray()));
            } finally {
                connection.close();
            }
        }
    }

    /** The row's members in the dimensions of its cube, with the AuditTrail member given. */
    private Map<String, String> cellMembers(IModelCacheHelper cache, AdjustBill.Row row, String auditTrail) {
        Map<String, String> members = new LinkedHashMap<>();
        for (Dimension dim : getDimensions(cache, row)) {
            String number = SysDimensionEnum.AuditTrail.getNumber().equals(dim.getNumber()) ? auditTrail
                    : row.getMembers().getOrDefault(dim.getNumber(), defaultMember(dim.getNumber()));
            members.put(dim.getNumber(), number);
        }
        return members;
    }

    /** The dataset whose cube holds the row's cell; null for the model's own cube. */
    protected Dataset getDataset(IModelCacheHelper cache, AdjustBill.Row row) {
        return null;
    }

    protected List<Dimension> getDimensions(IModelCacheHelper cache, AdjustBill.Row row) {
        return cache.getDimensionList();
    }

    /** The member of a dimension the row gives none of: no internal company, else the whole dimension. */
    private static String defaultMember(String dimNumber) {
        return SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber) ? "ICNone" : dimNumber;
    }
}

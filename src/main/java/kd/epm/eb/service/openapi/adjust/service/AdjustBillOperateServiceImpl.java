/*
 * Moves an adjustment bill, found by its bill number, through submit, unsubmit, audit, unaudit and
 * delete. Each public operation first loads the bill through getAdjustBill, runs permission checks
 * and requires one exact bill status. It then branches on AdjustBillUtil.isEb: the true branch
 * uses the EXPENSE adjust service and the Eb helpers, and the false branch uses the OVERALL
 * service and the Bgm helpers. Those helpers recompute row budget values, check negative
 * adjustments against budget balance and write budget or occupy data to OLAP. Statuses go SAVE to
 * SUBMIT to PASS; unsubmit and unaudit both return to SAVE, and only a SAVE bill can be deleted.
 */
package kd.epm.eb.service.openapi.adjust.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustBillValidator;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillResponseDto;
import kd.epm.eb.service.openapi.adjust.util.AdjustBillUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @program: eb
 * @description: 调整单自动化操作服务层
 */
public class AdjustBillOperateServiceImpl implements AdjustBillOperateService {

    /**
     * Each public operation writes one info line here, holding the LogStats text gathered during
     * that call.
     */
    private static final Log log = LogFactory.getLog(AdjustBillOperateServiceImpl.class);

    /**
     * Submits a SAVE bill. Row budget values are filled and checked before anything goes to OLAP,
     * so a failed check stops before any OLAP write or database save.
     */
    @Override
    public AdjustBillResponseDto submitBill(String billNumber) {
        LogStats stats = new LogStats("submitBill log:");
        stats.addInfo("submitBill start billNumber=" + billNumber);
        // 校验单据权限
        DynamicObject adjustBill = getAdjustBill(billNumber);
        long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        // The page entity depends on both the model and the numeric bill type; a non-numeric
        // billtype makes Integer.parseInt throw here.
        String entityName = AdjustBillUtil.getPageEntityName(modelId, Integer.parseInt(billType));
        // The permission item id is passed through unchanged; deleteBill and unsubmitBill pass
        // different ids through this same call.
        AdjustBillUtil.checkPermission(modelId, entityName, "804f6478000000ac");
        Long applierId = adjustBill.getLong("applier.id");
        // Data permission is checked against the bill's applier, not the caller, so the applier id
        // must be loaded on the bill.
        AdjustBillUtil.checkDataPerm(modelId, billType, applierId);
        stats.add("submitBill checkPermission end");
        // 单据状态必须为暂存
        String billStatus = adjustBill.getString("billstatus");
        // Only a SAVE bill passes. The check runs before any row is changed, so a rejected call
        // leaves the bill unchanged.
        if (!AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)) {
            throw new KDBizException(ResManager.loadKDString("单据非暂存状态，不能提交。", "AdjustBillOperate_1",
                    "epm-eb-formplugin"));
        }
        // 更新调整后预算数据
        AdjustBill adjustBillObj = AdjustBillConvertor.dynamic2AdjustBill(adjustBill, true);
        if (AdjustBillUtil.isEb(modelId)) {
            // updateEbBudgetData sets budgetdata and finaldata on the rows before verifyEbBill
            // reads the bill, so the check works on these newly computed values.
            updateEbBudgetData(adjustBill, adjustBillObj);
            stats.add("submitBill updateEbBudgetData end");
            // With false, verifyEbBill passes an empty submit-value map to the balance query.
            verifyEbBill(adjustBill, false);
            stats.add("submitBill verifyEbBill end");
            // true marks this as the submit write; it is skipped entirely unless isOpenReduceBill
            // holds for this model and bill type.
            saveEbOccupyData2Olap(adjustBill, adjustBillObj, true);
            stats.add("submitBill saveEbOccupyData2Olap end");
        } else {
            // 校验字段必录
            this.verifyMustInput(adjustBill);
            stats.add("submitBill verifyMustInput end");
            // 更新全面预算的指标信息
            updateBgmBudgetData(adjustBill, adjustBillObj, true);
            stats.add("submitBill updateBgmBudgetData end");
            // 预算不允许超出控制
            verifyBgmBill(adjustBill, false);
            stats.add("submitBill verifyBgmBill end");
            // 提交前的单据校验
            AdjustBillValidator.singleValidate(adjustBill, "submit");
            stats.add("submitBill singleValidate end");

            saveBgmOccupyData2Olap(adjustBill, adjustBillObj, true);
            stats.add("submitBill saveBgmOccupyData2Olap end");
        }
        // 负数调整值记为提交值
        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        // Only negative adjustdata is copied into submitvalue. For example, -50 becomes
        // submitvalue -50, while 30 or null leaves submitvalue as it was. Audit later builds its
        // submit-value map from these rows.
        for (DynamicObject billDetail : adjustBillDetails) {
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            if (adjustData != null && adjustData.compareTo(BigDecimal.ZERO) < 0) {
                billDetail.set("submitvalue", adjustData);
            }
        }
        // 补充分录的业务单位组织信息
        AdjustUtil.fillEntityBailOrg(modelId, adjustBill);
        // Status changes only after every check has passed, and a single save persists the row
        // fields, the filled org info and the status together.
        adjustBill.set("billstatus", AdjustBillStateEnum.SUBMIT.getShortNumber());
        SaveServiceHelper.save(new DynamicObject[]{adjustBill});
        stats.add("submitBill save end");
        AdjustBillResponseDto responseDto = new AdjustBillResponseDto();
        responseDto.setBillNumber(billNumber);
        responseDto.setBillStatus(AdjustBillStateEnum.SUBMIT.getShortNumber());
        log.info(stats.toString());
        return responseDto;
    }

    /**
     * 校验必填字段
     */
    private void verifyMustInput(DynamicObject adjustBill) {
        if (adjustBill == null) {
            return;
        }
        Long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        // This flag decides which of the two rule sets below applies.
        boolean isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(modelId, billType);
        //未启用内部单位时，分录不允许填写内部单位
        if (!isShowIC) {
            boolean hasNoneIc = false;
            for (DynamicObject adjDetail : adjustBill.getDynamicObjectCollection("adjdetailentity")) {
                String internalCompany = adjDetail.getString("internalcompany.number");
                // A null number or ICNone counts as empty. For example, a row with
                // internalcompany.number "IC01" throws while the flag is off.
                if (internalCompany != null && !"ICNone".equals(internalCompany)) {
                    hasNoneIc = true;
                    break;
                }
            }
            if (hasNoneIc) {
                throw new KDBizException(BusinessTipUtils.adjustICEntry(AdjustHelper.getParamString(billType)));
            }
            return;
        }
        //启用内部单位时，科目关联内部单位的分录必须录入内部单位
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The required-field rule applies only when the bill's business model has the
        // InternalCompany dimension; without it the method returns without checks.
        if (modelCacheHelper.getDimensionListByBusModel(adjustBill.getLong("bizModel.id")).stream()
                .anyMatch(d -> d.getNumber().equals(SysDimensionEnum.InternalCompany.getNumber()))) {
            Map<Long, Boolean> hasICDataIds = new HashMap<>(16);
            DynamicObjectCollection adjDetailCollection = adjustBill.getDynamicObjectCollection("adjdetailentity");
            // The index is used so that the error names the 1-based row. The first offending row,
            // say index 2, is reported as row 3.
            for (int i = 0; i < adjDetailCollection.size(); i++) {
                DynamicObject adjDetail = adjDetailCollection.get(i);
                String account = adjDetail.getString("account.number");
                if (StringUtils.isNotEmpty(account)) {
                    Member accMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, account);
                    // A row fails only when its account member exists, isHasInternalCompany is
                    // true for that member's dataset, and the row's internalcompany id is null or
                    // empty; the same hasICDataIds map is passed for every row.
                    if (accMember != null && AdjustHelper.isHasInternalCompany(modelId, accMember.getDatasetId(), hasICDataIds) && IDUtils.isNull(adjDetail.getLong("internalcompany.id"))) {
                        throw new KDBizException(BusinessTipUtils.entryMustInput(i + 1, modelCacheHelper.getDimension(SysDimensionEnum.InternalCompany.getNumber()).getName()));
                    }
                }
            }
        }
    }

    @Override
    public AdjustBillResponseDto unsubmitBill(String billNumber) {
        LogStats stats = new LogStats("unsubmitBill log:");
        stats.addInfo("unsubmitBill start billNumber=" + billNumber);
        // 校验单据权限
        DynamicObject adjustBill = getAdjustBill(billNumber);
        long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        String entityName = AdjustBillUtil.getPageEntityName(modelId, Integer.parseInt(billType));
        // This uses the same page permission check as submit, with its own permission item id.
        AdjustBillUtil.checkPermission(modelId, entityName, "80513207000000ac");
        Long applierId = adjustBill.getLong("applier.id");
        AdjustBillUtil.checkDataPerm(modelId, billType, applierId);
        // 单据状态必须待审核
        String billStatus = adjustBill.getString("billstatus");
        // The bill must be in SUBMIT state; a PASS bill must go through unauditBill instead.
        if (!AdjustBillStateEnum.SUBMIT.getShortNumber().equals(billStatus)) {
            throw new KDBizException(ResManager.loadKDString("单据非提交状态，不能撤销。", "AdjustBillOperate_2",
                    "epm-eb-formplugin"));
        }

        //先撤销olap,再改状态
        if (AdjustBillUtil.isEb(modelId)) {
            // The bill is converted from the rows as they are, before submitvalue is cleared
            // below.
            AdjustBill adjustBillObj = AdjustBillConvertor.dynamic2AdjustBill(adjustBill, true);
            // Passing false reverses the occupied data that submit wrote under the reduce-bill parameter.
            saveEbOccupyData2Olap(adjustBill, adjustBillObj, false);
        } else {
            AdjustBill adjustBillObj = AdjustBillConvertor.dynamic2AdjustBill(adjustBill, true);
            // false reaches saveOccupyData2Olap only when isOpenReduceBill holds, just as on
            // submit.
            saveBgmOccupyData2Olap(adjustBill, adjustBillObj, false);
        }
        stats.add("unsubmitBill saveOccupyData2Olap end");

        // 还原分录提交值
        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        // Every row is reset to zero, including rows whose submitvalue was never set because their
        // adjustdata was not negative.
        for (DynamicObject billDetail : adjustBillDetails) {
            billDetail.set("submitvalue", BigDecimal.ZERO);
        }
        // Rows keep the budgetdata and finaldata computed at submit; only submitvalue and the
        // status are reset.
        adjustBill.set("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
        SaveServiceHelper.save(new DynamicObject[]{adjustBill});
        AdjustBillResponseDto responseDto = new AdjustBillResponseDto();
        responseDto.setBillNumber(billNumber);
        responseDto.setBillStatus(AdjustBillStateEnum.SAVE.getShortNumber());
        stats.addInfo("unsubmitBill end");
        log.info(stats.toString());
        return responseDto;
    }

    @Override
    public AdjustBillResponseDto auditBill(String billNumber) {
        LogStats stats = new LogStats("auditBill log:");
        stats.addInfo("auditBill start billNumber=" + billNumber);
        DynamicObject adjustBill = getAdjustBill(billNumber);
        Long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        // Audit permission is checked by model and bill type, not against the applier as submit
        // does.
        AdjustBillUtil.checkAuditPerm(modelId, billType);
        // 单据状态必须待审核
        String billStatus = adjustBill.getString("billstatus");
        if (!AdjustBillStateEnum.SUBMIT.getShortNumber().equals(billStatus)) {
            throw new KDBizException(ResManager.loadKDString("单据非提交状态，不能审核。", "AdjustBillOperate_3",
                    "epm-eb-formplugin"));
        }
        // The conversion happens before the update, so the converted object holds the row values
        // as loaded, not the recomputed ones.
        AdjustBill adjustBillObj = AdjustBillConvertor.dynamic2AdjustBill(adjustBill, true);
        if (AdjustBillUtil.isEb(modelId)) {
            // Values are recomputed at audit, so budgetdata and finaldata come from what
            // getRowBudgetData returns now. A negative finaldata still throws in the Eb branch.
            updateEbBudgetData(adjustBill, adjustBillObj);
            stats.add("auditBill updateEbBudgetData end");
            // true makes verifyEbBill build a submit-value map from the rows' submitvalue, which
            // was filled from negative adjustdata at submit.
            verifyEbBill(adjustBill, true);
            stats.add("auditBill verifyEbBill end");
            // With true, this writes the budget data and then the occupy data with isSubmit false.
            saveEbData2Olap(adjustBill, adjustBillObj, true);
            stats.add("auditBill saveEbData2Olap end");
        } else {
            // false leaves allowNegative true, so a negative finaldata is accepted at audit in the
            // Bgm branch.
            updateBgmBudgetData(adjustBill, adjustBillObj, false);
            stats.add("auditBill updateBgmBudgetData end");
            // 预算不允许超出控制 审核用提交的数据进行校验
            verifyBgmBill(adjustBill, true);
            stats.add("auditBill verifyBgmBill end");
            saveBgmData2Olap(adjustBill, adjustBillObj, true);
            stats.add("auditBill saveBgmData2Olap end");
        }
        // The handler is set to the current user; unauditBill later passes this handler id to its
        // permission check.
        adjustBill.set("handler", UserUtils.getUserId());
        adjustBill.set("billstatus", AdjustBillStateEnum.PASS.getShortNumber());
        SaveServiceHelper.save(new DynamicObject[]{adjustBill});
        AdjustBillResponseDto responseDto = new AdjustBillResponseDto();
        responseDto.setBillNumber(billNumber);
        responseDto.setBillStatus(AdjustBillStateEnum.PASS.getShortNumber());
        stats.addInfo("auditBill end");
        log.info(stats.toString());
        return responseDto;
    }

    @Override
    public AdjustBillResponseDto unauditBill(String billNumber) {
        LogStats stats = new LogStats("unauditBill log:");
        stats.addInfo("unauditBill start billNumber=" + billNumber);
        DynamicObject adjustBill = getAdjustBill(billNumber);
        Long modelId = adjustBill.getLong("model.id");
        Long handlerId = adjustBill.getLong("handler.id");
        // Permission is checked against the handler recorded at audit, not against the applier.
        AdjustBillUtil.checkUnAuditPerm(modelId, handlerId);
        // 单据状态必须为审核通过
        String billStatus = adjustBill.getString("billstatus");
        if (!AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus)) {
            throw new KDBizException(ResManager.loadKDString("单据非审核通过状态，不能反审核。", "AdjustBillOperate_4",
                    "epm-eb-formplugin"));
        }
        AdjustBill adjustBillObj = AdjustBillConvertor.dynamic2AdjustBill(adjustBill, true);
        if (AdjustBillUtil.isEb(modelId)) {
            // With isAudit false, no occupy write follows, unlike on audit.
            saveEbData2Olap(adjustBill, adjustBillObj, false);
        } else {
            saveBgmData2Olap(adjustBill, adjustBillObj, false);
        }
        stats.add("unauditBill saveData2Olap end");
        // 还原暂存状态
        adjustBill.set("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
        SaveServiceHelper.save(new DynamicObject[]{adjustBill});
        AdjustBillResponseDto responseDto = new AdjustBillResponseDto();
        responseDto.setBillNumber(billNumber);
        responseDto.setBillStatus(AdjustBillStateEnum.SAVE.getShortNumber());
        stats.addInfo("unauditBill end");
        log.info(stats.toString());
        return responseDto;
    }

    @Override
    public AdjustBillResponseDto deleteBill(String billNumber) {
        LogStats stats = new LogStats("deleteBill log:");
        stats.addInfo("deleteBill start billNumber=" + billNumber);
        // 校验单据权限
        DynamicObject adjustBill = getAdjustBill(billNumber);
        long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        String entityName = AdjustBillUtil.getPageEntityName(modelId, Integer.parseInt(billType));
        AdjustBillUtil.checkPermission(modelId, entityName, "4715e1f1000000ac");
        Long applierId = adjustBill.getLong("applier.id");
        AdjustBillUtil.checkDataPerm(modelId, billType, applierId);
        // 单据状态必须为暂存
        String billStatus = adjustBill.getString("billstatus");
        if (!AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)) {
            throw new KDBizException(ResManager.loadKDString("单据非暂存状态，不能删除。", "AdjustBillOperate_5",
                    "epm-eb-formplugin"));
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", adjustBill.getLong("id"));
        // The delete is by id on the page entity resolved from the model and bill type, so it uses
        // the same entity that getAdjustBill loaded from.
        DeleteServiceHelper.delete(entityName, qfBuilder.toArrays());
        stats.addInfo("deleteBill end");
        log.info(stats.toString());
        // This returns null, not a response DTO, so callers get no bill number or status back.
        return null;
    }

    /**
     * Resolves a bill number in two steps. A raw query on t_eb_adjustbill gets the id, model and
     * bill type, which are needed to choose the page entity. The full bill is then loaded from
     * that entity. Both a missing row and a failed load throw the same not-found error.
     */
    private DynamicObject getAdjustBill(String billNumber) {
        Long billId;
        Long modelId;
        String billType;
        // The bill number is bound as a parameter, not joined into the SQL text.
        String queryBill = "select fid,fmodel,fbilltype,fbillstatus from t_eb_adjustbill where fbillnumber=?";
        try (DataSet ds = DB.queryDataSet("queryAdjustBill", BgBaseConstant.epm,
                queryBill, new Object[]{billNumber})) {
            // Only the first matching row is used; if several rows share a bill number, the rest
            // are ignored.
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                billId = row.getLong("fid");
                modelId = row.getLong("fmodel");
                billType = row.getString("fbilltype");
            } else {
                throw new KDBizException(
                        ResManager.loadKDString("单据不存在。", "AdjustBillOperate_6", "epm-eb-formplugin"));
            }
        }
        // The entity name is worked out again here, because loadSingle needs it to pick the right
        // bill form.
        String entityName = AdjustBillUtil.getPageEntityName(modelId, Integer.parseInt(billType));
        DynamicObject adjustBill = BusinessDataServiceHelper.loadSingle(ConvertUtils.toLong(billId), entityName);
        if (adjustBill == null) {
            throw new KDBizException(
                    ResManager.loadKDString("单据不存在。", "AdjustBillOperate_6", "epm-eb-formplugin"));
        }
        return adjustBill;
    }

    /**
     * Writes budgetdata and finaldata onto each row that the EXPENSE service returns. It throws on
     * the first row whose final value is below zero, on both submit and audit.
     */
    private void updateEbBudgetData(DynamicObject adjustBill, AdjustBill adjustBillObj) {
        DynamicObjectCollection billDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
        // Each pair holds a 0-based row index into adjdetailentity and that row's budget value;
        // only rows listed here are updated.
        Map<String, List<Pair<Integer, BigDecimal>>> rowDimMap = adjustBillService.getRowBudgetData(adjustBillObj);
        for (List<Pair<Integer, BigDecimal>> rowValueList : rowDimMap.values()) {
            for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                DynamicObject billDetail = billDetails.get(rowValue.getKey());
                BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
                BigDecimal budgetData = rowValue.getValue();
                // For example, budgetData 100 and adjustData -150 give finalData -50, which throws
                // and names the row as key + 1.
                BigDecimal finalData = adjustData.add(budgetData);
                // 提交校验：调整后值小于0
                if (finalData.compareTo(BigDecimal.ZERO) < 0) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行分录的调整后值小于0。", "AdjustBillOperate_7",
                            "epm-eb-formplugin", rowValue.getKey() + 1));
                }
                // Rows are changed in memory only; the caller's SaveServiceHelper.save persists
                // them.
                billDetail.set("budgetdata", budgetData);
                billDetail.set("finaldata", finalData);
            }
        }
    }

    /**
     * Same row update as the Eb version, but it uses the OVERALL service, and the negative check
     * depends on isSubmit and the model's allow-negative setting.
     */
    private void updateBgmBudgetData(DynamicObject adjustBill, AdjustBill adjustBillObj, boolean isSubmit) {
        Long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        // This stays true unless this is a submit, so audit never rejects a negative final value
        // here.
        boolean allowNegative = true;
        if (isSubmit) {
            // 是否允许调整后值为负数
            allowNegative = AdjustHelper.isAllowNegative(modelId, billType);
        }
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
        Map<String, List<Pair<Integer, BigDecimal>>> rowDimMap = adjustBillService.getRowBudgetData(adjustBillObj);
        for (List<Pair<Integer, BigDecimal>> rowValueList : rowDimMap.values()) {
            for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                DynamicObject billDetail = adjustBillDetails.get(rowValue.getKey());
                BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
                BigDecimal budgetData = rowValue.getValue();
                BigDecimal finalData = adjustData.add(budgetData);
                // 不允许负数时校验：调整后值小于0
                if (!allowNegative && finalData.compareTo(BigDecimal.ZERO) < 0) {
                    throw new KDBizException(ResManager.loadResFormat("第%1行分录的调整后值小于0。", "AdjustBillOperate_7",
                            "epm-eb-formplugin", rowValue.getKey() + 1));
                }
                billDetail.set("budgetdata", budgetData);
                billDetail.set("finaldata", finalData);
            }
        }
    }

    /**
     * Checks budget balance only when some grouped adjustdata is negative. Groups with zero
     * adjustment are dropped. It throws for the first row whose dimension members match a balance
     * that has adjust control on and isBeyond false.
     */
    private void verifyEbBill(DynamicObject adjustBill, boolean isAudit) {
        // 是否有扣减
        boolean isVerify = false;
        List<CompareDataPojo> finalDataByPeriodAndOrg = AdjustBillUtil.getFinalDataByPeriodAndOrg(adjustBill);
        for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
            // For example, grouped adjustdata of -20, 0 and 30 set isVerify, and the check list
            // below keeps -20 and 30. All non-negative values return at once.
            if (compareDataPojo.getAdjustdata().compareTo(BigDecimal.ZERO) < 0) {
                isVerify = true;
                break;
            }
        }
        if (!isVerify) {
            return;
        }

        // 调整值有0元，需要剔除
        List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrg.size());
        // Zero adjustments are left out; if every value is zero, the list is empty and the balance
        // query is skipped.
        for (CompareDataPojo com : finalDataByPeriodAndOrg) {
            if (com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0) {
                checkByPeriodAndOrg.add(com);
            }
        }

        long modelId = adjustBill.getLong("model.id");
        String formType = adjustBill.getString("billtype");
        // 校验维度与审计跟踪参数是否存在关联关系
        if (CollectionUtils.isNotEmpty(checkByPeriodAndOrg)
                && BudgetAdjustCheckUtils.checkAuditTrailParamRelation(modelId, formType)) {
            // 待校验的调整值
            Map<String,BigDecimal> adjustValueMap= BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg,"adjustValue",formType);
            Map<String,BigDecimal> submitValueMap=null;
            // Only audit fills submit values from the grouped data; submit sends an empty map.
            if(isAudit){
                submitValueMap= BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg,"submitValue",formType);
            }else{
                submitValueMap=new HashMap<>(16);
            }
            // The balance query uses the adjust-value map and the submit-value map built above.
            Collection<IBudgetBalance> iBudgetBalances = AdjustBillUtil.queryEbBalance(adjustBill,adjustValueMap,submitValueMap);
            for (IBudgetBalance ibe : iBudgetBalances) {
                //开启调整控制
                if (ibe.getAdjustCheckBeyond()) {
                    // An error is raised only when adjust control is on for the balance and its
                    // setting does not allow going beyond it.
                    if (!ibe.getSetting().isBeyond()) {
                        for (CompareDataPojo compareDataPojo : checkByPeriodAndOrg) {
                            // The first check-list entry whose dimension members match this
                            // balance gives the row for the error, shown 1-based.
                            if (AdjustBillUtil.isDimMemberSame(ibe, compareDataPojo)) {
                                int row = compareDataPojo.getRow();
                                throw new KDBizException(ResManager.loadResFormat("第%1行分录的可用预算余额小于0，请重新调整。",
                                        "AdjustBillOperate_9", "epm-eb-formplugin", row + 1));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the same steps as verifyEbBill, but groups through getBgmFinalDataByPeriodAndOrg and
     * queries balance through queryBgmBalance.
     */
    private void verifyBgmBill(DynamicObject adjustBill, boolean isAudit) {
        // 是否有扣减
        boolean isVerify = false;
        List<CompareDataPojo> finalDataByPeriodAndOrg = AdjustBillUtil.getBgmFinalDataByPeriodAndOrg(adjustBill);
        for (CompareDataPojo compareDataPojo : finalDataByPeriodAndOrg) {
            if (compareDataPojo.getAdjustdata().compareTo(BigDecimal.ZERO) < 0) {
                isVerify = true;
                break;
            }
        }
        if (!isVerify) {
            return;
        }

        // 调整值有0元，需要剔除
        List<CompareDataPojo> checkByPeriodAndOrg = new ArrayList<>(finalDataByPeriodAndOrg.size());
        for (CompareDataPojo com : finalDataByPeriodAndOrg) {
            if (com.getAdjustdata().compareTo(BigDecimal.ZERO) != 0) {
                checkByPeriodAndOrg.add(com);
            }
        }

        long modelId = adjustBill.getLong("model.id");
        String formType = adjustBill.getString("billtype");
        // 校验维度与审计跟踪参数是否存在关联关系
        if (CollectionUtils.isNotEmpty(checkByPeriodAndOrg)
                && BudgetAdjustCheckUtils.checkAuditTrailParamRelation(modelId, formType)) {
            // 待校验的调整值
            Map<String,BigDecimal> adjustValueMap= BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg,"adjustValue",formType);
            Map<String, BigDecimal> submitValueMap;
            if(isAudit){
                submitValueMap= BudgetAdjustCheckUtils.getAdjustValueMap(checkByPeriodAndOrg,"submitValue",formType);
            }else{
                submitValueMap=new HashMap<>(16);
            }
            Collection<IBudgetBalance> iBudgetBalances = AdjustBillUtil.queryBgmBalance(adjustBill,adjustValueMap,submitValueMap);
            for (IBudgetBalance ibe : iBudgetBalances) {
                //开启调整控制
                if (ibe.getAdjustCheckBeyond()) {
                    if (!ibe.getSetting().isBeyond()) {
                        for (CompareDataPojo compareDataPojo : checkByPeriodAndOrg) {
                            if (AdjustBillUtil.isDimMemberSame(ibe, compareDataPojo)) {
                                int row = compareDataPojo.getRow();
                                throw new KDBizException(ResManager.loadResFormat("第%1行分录的可用预算余额小于0，请重新调整。",
                                        "AdjustBillOperate_9", "epm-eb-formplugin", row + 1));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes budget data through the EXPENSE service. Only on audit does it also make an occupy
     * write with isSubmit false; unaudit writes budget data alone.
     */
    private void saveEbData2Olap(DynamicObject adjustBill, AdjustBill adjustBillObj, boolean isAudit) {
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
        adjustBillService.saveBudgetData2Olap(adjustBillObj, isAudit);
        // 审核时同时处理占用数据
        if (isAudit) {
            // This passes false, the same flag unsubmitBill uses, and it still depends on
            // isOpenReduceBill.
            saveEbOccupyData2Olap(adjustBill, adjustBillObj, false);
        }
    }

    /**
     * This is the OVERALL counterpart of saveEbData2Olap and follows the same audit-only occupy
     * step.
     */
    private void saveBgmData2Olap(DynamicObject adjustBill, AdjustBill adjustBillObj, boolean isAudit) {
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
        adjustBillService.saveBudgetData2Olap(adjustBillObj, isAudit);
        // 审核时同时处理占用数据
        if (isAudit) {
            saveBgmOccupyData2Olap(adjustBill, adjustBillObj, false);
        }
    }

    /**
     * Makes an occupy write only when isOpenReduceBill holds for the model and bill type;
     * otherwise it does nothing, on submit, unsubmit and audit alike.
     */
    private void saveEbOccupyData2Olap(DynamicObject adjustBill, AdjustBill adjustBillObj, boolean isSubmit) {
        Long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        // 调减分录占用数据保存到OLAP
        if (ControlParamsSettingUtil.isOpenReduceBill(modelId, billType)) {
            IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
            adjustBillService.saveOccupyData2Olap(adjustBillObj, isSubmit);
        }
    }

    /**
     * This is the OVERALL counterpart of saveEbOccupyData2Olap and is gated by the same
     * isOpenReduceBill check.
     */
    private void saveBgmOccupyData2Olap(DynamicObject adjustBill, AdjustBill adjustBillObj, boolean isSubmit) {
        Long modelId = adjustBill.getLong("model.id");
        String billType = adjustBill.getString("billtype");
        // 调减分录占用数据保存到OLAP
        if (ControlParamsSettingUtil.isOpenReduceBill(modelId, billType)) {
            IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
            adjustBillService.saveOccupyData2Olap(adjustBillObj, isSubmit);
        }
    }
}

/*
 * Saves an adjustment bill sent through an open API. It finds the model by its number, then
 * creates a new bill or loads an existing editable one. It checks the request in three passes and
 * fills the header and entry rows with dimension member ids before saving. saveBill drives every
 * step, and the order matters: verifyRequestParam makes sure the DTOs later read without null
 * checks are present, and verifyBillHead fills the bizModelId and dimMembers fields that
 * verifyBillDetail and the setters read. Every step branches on AdjustBillUtil.isEb: one branch
 * uses year and period with fixed data and change types, the other uses business model, metric,
 * budget period and an optional internal company. Failed checks are gathered into one
 * KDBizException, so nothing is saved until every check passes.
 */
package kd.epm.eb.service.openapi.adjust.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillDetailRequestDto;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillResponseDto;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillSaveRequestDto;
import kd.epm.eb.service.openapi.adjust.dto.BaseDataDto;
import kd.epm.eb.service.openapi.adjust.dto.CustomDimDto;
import kd.epm.eb.service.openapi.adjust.util.AdjustBillUtil;

/**
 * Keeps per-request state in instance fields that every saveBill call overwrites, so the
 * validation and setter methods only give correct results inside the saveBill call that set them.
 */
public class AdjustBillSaveService {
    /**
     * Id of the model whose shownumber matches the request. It is set at the start of saveBill and
     * read by every later step to choose the branch and scope queries.
     */
    private Long modelId;
    /**
     * Set only on the non-Eb path of verifyBillHead, either from the requested business model or
     * from the model's default one. For Eb models it stays at whatever an earlier call left.
     */
    private Long bizModelId;
    /**
     * Cache of dimensions, members and views for modelId. It is obtained before any check because
     * the member lookups, getDimMembers(Long) and getMember all read it.
     */
    private IModelCacheHelper modelCacheHelper;
    /**
     * Maps each dimension number to the numbers of its leaf members that the current user may
     * write. verifyBillHead builds it, and verifyBillDetail checks every row member against it, so
     * a member missing from the list means "no permission or not a leaf".
     */
    private Map<String, List<String>> dimMembers;

    /**
     * Returns the bill id, the bill number and the SAVE short status. The bill number comes from
     * the code rule for a new bill and is kept unchanged for an existing one.
     */
    public AdjustBillResponseDto saveBill(AdjustBillSaveRequestDto requestDto) {
        // 检查模型信息
        BaseDataDto model = requestDto.getModel();
        // Only id and reporttype are fetched; the number shown to users is the lookup key, so an
        // unknown number ends the request before any permission check.
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id,reporttype",
                new QFilter("shownumber", "=", model.getNumber()).toArray());
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在", "VersionCopyPlugin_13", "epm-eb-formplugin"));
        }
        this.modelId = modelObj.getLong("id");
        //初始化维度、成员
        modelCacheHelper = ModelCacheContext.getOrCreate(this.modelId);
        // 是否显示往来组织
        boolean isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(this.modelId, String.valueOf(requestDto.getBillType()));
        // Starts empty on each call and is passed to every AdjustHelper.isHasInternalCompany call
        // made while checking the rows of this request.
        Map<Long, Boolean> hasICDataSetIds = new HashMap<>(16);

        // The form entity differs by model and bill type, so both permission checks and the load
        // and new-object calls use this name.
        String entityName = AdjustBillUtil.getPageEntityName(modelId, requestDto.getBillType());
        DynamicObject adjustBill;
        Long billId = requestDto.getBillId();
        String billNumber;
        // A missing bill id means a new bill: the permission code for creation is checked, and the
        // number is taken from the code rule before any validation, so a request that fails
        // validation may still have drawn a number.
        if (IDUtils.isNull(billId)) {
            AdjustBillUtil.checkPermission(modelId, entityName, "47156aff000000ac");
            adjustBill = BusinessDataServiceHelper.newDynamicObject(entityName);
            billNumber = this.getCodeRuleNumber(entityName, null);
            adjustBill.set("billno", billNumber);
        } else {
            // An existing bill is checked against a different permission code, then loaded by id;
            // an unknown id stops the request.
            AdjustBillUtil.checkPermission(modelId, entityName, "4715a0df000000ac");
            QFilter qFilter = new QFilter("id", "=", billId);
            adjustBill = BusinessDataServiceHelper.loadSingleFromCache(entityName, qFilter.toArray());
            if (adjustBill == null) {
                throw new KDBizException(ResManager.loadKDString("单据不存在。", "AdjustBillOperate_6", "epm-eb-formplugin"));
            }
            // 校验申请人数据权限
            Long applierId = adjustBill.getLong("applier.id");
            String billType = adjustBill.getString("billtype");
            AdjustBillUtil.checkDataPerm(modelId, billType, applierId);

            // Only bills in the SAVE or NOPASS state may be overwritten; every other state is
            // rejected before any field is touched.
            String billStatus = adjustBill.getString("billstatus");
            if (!AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus) &&
                    !AdjustBillStateEnum.NOPASS.getShortNumber().equals(billStatus)) {
                throw new KDBizException(ResManager.loadKDString("单据非暂存状态，不能修改。", "AdjustBillApi_2", "epm-eb-formplugin"));
            }
            // Editing keeps the stored bill number; only new bills get one from the code rule.
            billNumber = adjustBill.getString("billno");
        }
        // 请求参数合法性校验
        this.verifyRequestParam(requestDto);
        // 单据头合法性校验
        this.verifyBillHead(requestDto);
        // 单据体合法性校验
        this.verifyBillDetail(requestDto, isShowIC, hasICDataSetIds);
        // 单据头赋值
        this.setBillHeadValue(requestDto, adjustBill);
        // 单据体赋值
        this.setBillDetailValue(requestDto, adjustBill);
        // 保存单据
        Object[] saveResult = SaveServiceHelper.save(new DynamicObject[] {adjustBill});
        // The id is read back only when exactly one object is returned; otherwise billId stays as
        // requested, which is null for a new bill.
        if (saveResult != null && saveResult.length == 1) {
            DynamicObject distObj = ((DynamicObject) saveResult[0]);
            billId = distObj.getLong("id");
        }
        AdjustBillResponseDto responseDto = new AdjustBillResponseDto();
        responseDto.setId(billId);
        responseDto.setBillNumber(billNumber);
        // The reported status is always SAVE, matching the value setBillHeadValue writes, even
        // when the bill was in the NOPASS state before.
        responseDto.setBillStatus(AdjustBillStateEnum.SAVE.getShortNumber());
        return responseDto;
    }

    /**
     * Reports missing header fields as one message and missing row fields as per-row messages.
     * Later methods call getNumber on these DTOs without null checks, so they rely on this method
     * having passed.
     */
    private void verifyRequestParam(AdjustBillSaveRequestDto requestDto) {
        // Missing field names are collected with a trailing "、"; the last separator is removed
        // before the message is formatted.
        StringBuilder mustInputInfo = new StringBuilder();
        // Eb models need only a year among the optional header fields. Other models need dataType
        // and changeType, and a business model too when isBgm is true.
        if (AdjustBillUtil.isEb(modelId)) {
            BaseDataDto year = requestDto.getYear();
            if (year == null) {
                mustInputInfo.append(ResManager.loadKDString("财年year", "AdjustBillApi_3", "epm-eb-formplugin")).append("、");
            }
        } else {
            if (AdjustBillUtil.isBgm(modelId)) {
                BaseDataDto bizModel = requestDto.getBizModel();
                if (bizModel == null) {
                    mustInputInfo.append(ResManager.loadKDString("业务模型bizModel", "AdjustBillApi_4", "epm-eb-formplugin")).append("、");
                }
            }
            BaseDataDto dataType = requestDto.getDataType();
            if (dataType == null) {
                mustInputInfo.append(ResManager.loadKDString("数据类型dataType", "AdjustBillApi_5", "epm-eb-formplugin")).append("、");
            }
            BaseDataDto changeType = requestDto.getChangeType();
            if (changeType == null) {
                mustInputInfo.append(ResManager.loadKDString("变动类型changeType", "AdjustBillApi_6", "epm-eb-formplugin")).append("、");
            }
        }
        // Version and currency are required for every model kind.
        BaseDataDto version = requestDto.getVersion();
        if (version == null) {
            mustInputInfo.append(ResManager.loadKDString("版本version", "AdjustBillApi_7", "epm-eb-formplugin")).append("、");
        }
        BaseDataDto currency = requestDto.getCurrency();
        if (currency == null) {
            mustInputInfo.append(ResManager.loadKDString("币种currency", "AdjustBillApi_8", "epm-eb-formplugin")).append("、");
        }
        List<AdjustBillDetailRequestDto> billDetailList = requestDto.getDetailList();
        // An empty or null entry list is reported here, and the throw below happens before the row
        // loop, so the loop never runs on a null list.
        if (CollectionUtils.isEmpty(billDetailList)) {
            mustInputInfo.append(ResManager.loadKDString("调整分录", "AdjustBillApi_9", "epm-eb-formplugin")).append("、");
        }
        // Example: with year and version missing, the buffer holds "财年year、版本version、", and
        // deleting the last "、" leaves two names for the "%1不能为空" text.
        if (StringUtils.isNotEmpty(mustInputInfo.toString())) {
            mustInputInfo.deleteCharAt(mustInputInfo.lastIndexOf("、"));
            throw new KDBizException(ResManager.loadResFormat("%1不能为空", "AdjustBillApi_10", "epm-eb-formplugin", mustInputInfo.toString()));
        }
        // 单据体校验
        List<String> errorMsgList = new ArrayList<>(billDetailList.size());
        for (int i = 0; i < billDetailList.size(); i++) {
            AdjustBillDetailRequestDto billDetail = billDetailList.get(i);
            StringBuilder errorMsg = new StringBuilder();
            BaseDataDto entity = billDetail.getEntity();
            if (entity == null) {
                errorMsg.append(ResManager.loadKDString("组织", "AdjustBillApi_11", "epm-eb-formplugin")).append("、");
            }
            BaseDataDto account = billDetail.getAccount();
            if (account == null) {
                errorMsg.append(ResManager.loadKDString("科目", "AnalyzeWayPlugin_16", "epm-eb-formplugin")).append("、");
            }
            // Eb rows need a period; other rows need a metric and a budget period instead.
            if (AdjustBillUtil.isEb(modelId)) {
                //财务云
                BaseDataDto period = billDetail.getPeriod();
                if (period == null) {
                    errorMsg.append(ResManager.loadKDString("期间", "ExecuteAnalyze_42", "epm-eb-formplugin")).append("、");
                }
            } else {
                //预算云
                BaseDataDto metric = billDetail.getMetric();
                if (metric == null) {
                    errorMsg.append(ResManager.loadKDString("度量", "DataModelTransEnum_36", "epm-eb-formplugin")).append("、");
                }
                BaseDataDto budgetPeriod = billDetail.getBudgetPeriod();
                if (budgetPeriod == null) {
                    errorMsg.append(ResManager.loadKDString("预算期间", "DataModelTransEnum_29", "epm-eb-formplugin")).append("、");
                }
            }
            // Only bill type 2 needs a group number, which verifyBillDetail later uses to check
            // that each group's amounts sum to zero.
            if (requestDto.getBillType().intValue() == 2) {
                String groupNum = billDetail.getGroupNum();
                if (StringUtils.isEmpty(groupNum)) {
                    errorMsg.append(ResManager.loadKDString("调剂组号", "OverallBudgetAdjustImportPlugin_1", "epm-eb-formplugin")).append("、");
                }
            }
            if (StringUtils.isNotEmpty(errorMsg.toString())) {
                errorMsg.deleteCharAt(errorMsg.lastIndexOf("、"));
                // Rows are reported one-based: index 0 becomes row 1 in the message.
                errorMsgList.add(ResManager.loadResFormat("第%1行分录的%2不能为空", "AdjustBillApi_15", "epm-eb-formplugin", i+1, errorMsg.toString()));
            }
        }
        if (!CollectionUtils.isEmpty(errorMsgList)) {
            // Row messages are joined with ";" into one exception.
            throw new KDBizException(String.join(";", errorMsgList));
        }
    }

    /**
     * Checks the header members against the writable leaf members of the model or business model,
     * and sets dimMembers and bizModelId for the later steps.
     */
    private void verifyBillHead(AdjustBillSaveRequestDto requestDto) {
        StringBuilder errorMsg = new StringBuilder();
        if (AdjustBillUtil.isEb(modelId)) {
            //财务云
            dimMembers = this.getDimMembers(modelId);
            String yearNumber = requestDto.getYear().getNumber();
            List<String> yearDimMembers = dimMembers.get(SysDimensionEnum.Year.getNumber());
            // A null list means the model has no such dimension, and the value is then reported as
            // invalid just like a member that is absent or not writable.
            if(yearDimMembers == null || !yearDimMembers.contains(yearNumber)) {
                errorMsg.append(ResManager.loadResFormat("财年year【%1】", "AdjustBillApi_16", "epm-eb-formplugin", yearNumber)).append("、");
            }

            String versionNumber = requestDto.getVersion().getNumber();
            List<String> versionDimMembers = dimMembers.get(SysDimensionEnum.Version.getNumber());
            if(versionDimMembers == null || !versionDimMembers.contains(versionNumber)) {
                errorMsg.append(ResManager.loadResFormat("版本version【%1】", "AdjustBillApi_17", "epm-eb-formplugin", versionNumber)).append("、");
            }

            String currencyNumber = requestDto.getCurrency().getNumber();
            List<String> currencyDimMembers = dimMembers.get(SysDimensionEnum.Currency.getNumber());
            if(currencyDimMembers == null || !currencyDimMembers.contains(currencyNumber)) {
                errorMsg.append(ResManager.loadResFormat("币种currency【%1】", "AdjustBillApi_18", "epm-eb-formplugin", currencyNumber)).append("、");
            }
        } else {
            //预算云
            if (AdjustBillUtil.isBgm(modelId)) {
                String bizModelNumber = requestDto.getBizModel().getNumber();
                QFilter qFilter = new QFilter("model", "=", this.modelId);
                qFilter.and(new QFilter("number", "=", bizModelNumber));
                DynamicObject bizModelObj = QueryServiceHelper.queryOne("eb_businessmodel", "id,name,number", qFilter.toArray());
                if (bizModelObj == null) {
                    throw new KDBizException(ResManager.loadResFormat("业务模型“%1”不存在。","AdjustBillApi_19", "epm-eb-formplugin", bizModelNumber));
                }
                this.bizModelId = bizModelObj.getLong("id");
            } else {
                //获取默认业务模型
                DynamicObject bizModelObj = NewEbAppUtil.getDefaultObj("eb_businessmodel", this.modelId, "", null);
                this.bizModelId = bizModelObj.getLong("id");
            }

            // Member lists now cover only the business model's dimensions, using its views, and
            // accounts are limited to the business model's datasets.
            dimMembers = this.getDimMembers(modelId, bizModelId);
            String dataTypeNumber = requestDto.getDataType().getNumber();
            List<String> dataTypeDimMembers = dimMembers.get(SysDimensionEnum.DataType.getNumber());
            if(dataTypeDimMembers == null || !dataTypeDimMembers.contains(dataTypeNumber)) {
                errorMsg.append(ResManager.loadResFormat("数据类型【%1】", "AdjustBillApi_20", "epm-eb-formplugin", dataTypeNumber)).append("、");
            }

            String changTypeNumber = requestDto.getChangeType().getNumber();
            List<String> changTypeDimMembers = dimMembers.get(SysDimensionEnum.ChangeType.getNumber());
            if(changTypeDimMembers == null || !changTypeDimMembers.contains(changTypeNumber)) {
                errorMsg.append(ResManager.loadResFormat("变动类型【%1】", "AdjustBillApi_21", "epm-eb-formplugin", changTypeNumber)).append("、");
            }

            String versionNumber = requestDto.getVersion().getNumber();
            List<String> versionDimMembers = dimMembers.get(SysDimensionEnum.Version.getNumber());
            if(versionDimMembers == null || !versionDimMembers.contains(versionNumber)) {
                errorMsg.append(ResManager.loadResFormat("版本【%1】", "AdjustBillApi_22", "epm-eb-formplugin", versionNumber)).append("、");
            }

            String currencyNumber = requestDto.getCurrency().getNumber();
            List<String> currencyDimMembers = dimMembers.get(SysDimensionEnum.Currency.getNumber());
            if(currencyDimMembers == null || !currencyDimMembers.contains(currencyNumber)) {
                errorMsg.append(ResManager.loadResFormat("币种【%1】", "AdjustBillApi_23", "epm-eb-formplugin", currencyNumber)).append("、");
            }
        }

        // All invalid header values share one message whose trailing "、" is removed first.
        if(StringUtils.isNotEmpty(errorMsg.toString())){
            errorMsg.deleteCharAt(errorMsg.lastIndexOf("、"));
            throw new KDBizException(ResManager.loadResFormat("%1没有权限或为非明细节点", "AdjustBillApi_24", "epm-eb-formplugin", errorMsg));
        }
    }

    /**
     * Checks every entry row: members against dimMembers, duplicate dimension combinations, custom
     * dimension counts, the two-decimal limit, dataset and view membership on non-Eb models, and
     * group balance for bill type 2. Messages are gathered and thrown once.
     */
    private void verifyBillDetail(AdjustBillSaveRequestDto requestDto, boolean isShowIC, Map<Long, Boolean> hasICDataIds) {
        List<AdjustBillDetailRequestDto> billDetailList = requestDto.getDetailList();
        List<String> errorMsgList = new ArrayList<>(billDetailList.size());
        // 校验单据体重复维度组合
        Set<String> rowCustomDimSet = new HashSet<>(billDetailList.size());
        // Group number mapped to the adjust amounts of its rows. It is filled only for bill type 2
        // and summed at the end for both model kinds.
        Map<String, List<BigDecimal>> sameGroupMap = new HashMap<>(billDetailList.size());
        if (AdjustBillUtil.isEb(modelId)) {
            //财务云：校验维度成员；
            Map<String, Dimension> customDimMap = AdjustBillUtil.getCustomDimsByModel(this.modelId);
            for (int i = 0; i < billDetailList.size(); i++) {
                StringBuilder errorMsg = new StringBuilder();
                AdjustBillDetailRequestDto billDetail = billDetailList.get(i);
                // Amounts are appended per group in row order. Example: rows in groups A, B, A
                // give A→[a1, a3] and B→[b2].
                if (requestDto.getBillType().intValue() == 2) {
                    String groupNum = billDetail.getGroupNum();
                    if (!sameGroupMap.containsKey(groupNum)) {
                        List<BigDecimal> groupList = new ArrayList<>();
                        groupList.add(billDetail.getAdjustData());
                        sameGroupMap.put(groupNum, groupList);
                    } else {
                        List<BigDecimal> groupList = sameGroupMap.get(groupNum);
                        groupList.add(billDetail.getAdjustData());
                    }
                }
                // At the first duplicate row its message is added and the loop stops, so later
                // rows get no member checks. The group sums below still run on the rows collected
                // so far.
                boolean isSame = this.isRowCustomDimSame(billDetail, rowCustomDimSet, false);
                if (isSame) {
                    errorMsg.append(ResManager.loadResFormat("第%1行分录存在相同的维度组合", "AdjustBillApi_34", "epm-eb-formplugin", i +1));
                    errorMsgList.add(errorMsg.toString());
                    break;
                }

                // Each row member must be in the writable leaf list of its dimension, built by
                // verifyBillHead.
                String entityNumber = billDetail.getEntity().getNumber();
                List<String> entityDimMembers = dimMembers.get(SysDimensionEnum.Entity.getNumber());
                if(entityDimMembers == null || !entityDimMembers.contains(entityNumber)) {
                    errorMsg.append(ResManager.loadResFormat("组织成员“%1”没有权限或为非明细节点", "AdjustBillApi_35", "epm-eb-formplugin", entityNumber)).append("、");
                }

                String accountNumber = billDetail.getAccount().getNumber();
                List<String> accountDimMembers = dimMembers.get(SysDimensionEnum.Account.getNumber());
                if(accountDimMembers == null || !accountDimMembers.contains(accountNumber)) {
                    errorMsg.append(ResManager.loadResFormat("科目成员“%1”没有权限或为非明细节点", "AdjustBillApi_36", "epm-eb-formplugin", accountNumber)).append("、");
                }

                String periodNumber = billDetail.getPeriod().getNumber();
                List<String> periodDimMembers = dimMembers.get(SysDimensionEnum.Period.getNumber());
                if(periodDimMembers == null || !periodDimMembers.contains(periodNumber)) {
                    errorMsg.append(ResManager.loadResFormat("期间成员“%1”没有权限或为非明细节点", "AdjustBillApi_37", "epm-eb-formplugin", periodNumber)).append("、");
                }
                // 校验自定义维度数据
                List<CustomDimDto> customDimList = billDetail.getCustomDimList();
                // When the model has custom dimensions, a row must give exactly as many. Example:
                // 2 model custom dimensions and 1 given is reported as a count mismatch, and no
                // member is checked.
                if (customDimMap.size() > 0) {
                    if (CollectionUtils.isEmpty(customDimList)) {
                        errorMsg.append(ResManager.loadKDString("请输入自定义维度", "AdjustBillApi_28", "epm-eb-formplugin")).append("、");
                    } else if(customDimList.size()!= customDimMap.size()){
                        errorMsg.append(ResManager.loadKDString("自定义维度个数与实际不符", "AdjustBillApi_39", "epm-eb-formplugin")).append("、");
                    }else {
                        for (CustomDimDto customDim: customDimList) {
                            String customDimNumber = customDim.getDimNumber();
                            String customDimMemberNumber = customDim.getMemberNumber();
                            // Each custom member is checked against the list keyed by the
                            // dimension number the row supplies, so an unknown dimension number
                            // also fails here.
                            List<String> customDimMembers = dimMembers.get(customDimNumber);
                            if(customDimMembers == null || !customDimMembers.contains(customDimMemberNumber)) {
                                errorMsg.append(ResManager.loadResFormat("%1【%2】没有权限或为非明细节点", "AdjustBillApi_40", "epm-eb-formplugin", customDimNumber, customDimMemberNumber)).append("、");
                            }
                        }
                    }
                } else if(!CollectionUtils.isEmpty(customDimList)){
                    errorMsg.append(ResManager.loadKDString("请去除自定义维度", "AdjustBillApi_31", "epm-eb-formplugin")).append("、");
                }

                BigDecimal adjustData = billDetail.getAdjustData();
                // scale counts decimal digits: 10.125 (scale 3) is rejected, while 10.10 (scale 2)
                // and 1E+3 (scale -3) pass.
                if (adjustData.scale() > 2) {
                    errorMsg.append(ResManager.loadKDString("调整金额只能保留2位小数", "AdjustBillApi_42", "epm-eb-formplugin")).append("、");
                }
                if (StringUtils.isNotEmpty(errorMsg.toString())) {
                    errorMsg.deleteCharAt(errorMsg.lastIndexOf("、"));
                    // Row faults are joined and wrapped with the one-based row number.
                    errorMsgList.add(ResManager.loadResFormat("第%1行分录%2", "AdjustBillApi_43", "epm-eb-formplugin", i+1, errorMsg.toString()));
                }
            }
        } else {
            //预算云：校验维度是否已删除；校验维度成员
            boolean allowSameDims = AdjustHelper.isAllowSameDim(this.modelId, requestDto.getBillType().toString());
            // Dimension number mapped to the business model's view id; the rows below convert it
            // to a map keyed by dimension id.
            Map<String, Long> allviewIds = BusinessModelServiceHelper.getViewIds(bizModelId);
            // Dimension id mapped to view id, cleared and rebuilt for the dataset of each row's
            // account.
            Map<Long, Long> viewIds = new HashMap<>(5);
            // The business model's custom dimensions, narrowed per row to those of the account's
            // dataset.
            Map<String, Dimension> customDimMap = AdjustBillUtil.getCustomDimsByBizModel(this.modelId, this.bizModelId);
            for (int i = 0; i < billDetailList.size(); i++) {
                StringBuilder errorMsg = new StringBuilder();
                AdjustBillDetailRequestDto billDetail = billDetailList.get(i);
                if(requestDto.getBillType().intValue() == 2) {
                    String groupNum = billDetail.getGroupNum();
                    if(!sameGroupMap.containsKey(groupNum)) {
                        List<BigDecimal> groupList = new ArrayList<>();
                        groupList.add(billDetail.getAdjustData());
                        sameGroupMap.put(groupNum, groupList);
                    } else {
                        List<BigDecimal> groupList = sameGroupMap.get(groupNum);
                        groupList.add(billDetail.getAdjustData());
                    }
                }

                // The account is looked up among leaf members only, and the result supplies the
                // dataset that decides the row's dimensions. A null result is handled further
                // down.
                DynamicObject accountObj = billDetail.getAccount() != null ? getAccountObj(this.modelId, billDetail.getAccount().getNumber()) :null;

                //校验重复维度组合，开启了允许调整重复维度时跳过
                boolean isSame = this.validateRowDimSame(billDetail, rowCustomDimSet, isShowIC && accountObj!=null && AdjustHelper.isHasInternalCompany(this.modelId,accountObj.getLong("dataset"),hasICDataIds), allowSameDims);
                if (isSame) {
                    errorMsg.append(ResManager.loadResFormat("第%1行分录存在相同的维度组合", "AdjustBillApi_34", "epm-eb-formplugin", i +1));
                    errorMsgList.add(errorMsg.toString());
                    break;
                }

                String entityNumber = billDetail.getEntity().getNumber();
                List<String> entityDimMembers = dimMembers.get(SysDimensionEnum.Entity.getNumber());
                if(entityDimMembers == null || !entityDimMembers.contains(entityNumber)) {
                    errorMsg.append(ResManager.loadResFormat("组织成员“%1”没有权限或为非明细节点", "AdjustBillApi_35", "epm-eb-formplugin", entityNumber)).append("、");
                }

                String accountNumber = billDetail.getAccount().getNumber();
                List<String> accountDimMembers = dimMembers.get(SysDimensionEnum.Account.getNumber());
                if(accountDimMembers == null || !accountDimMembers.contains(accountNumber)) {
                    errorMsg.append(ResManager.loadResFormat("科目成员“%1”没有权限或为非明细节点", "AdjustBillApi_36", "epm-eb-formplugin", accountNumber)).append("、");
                }

                String metricNumber = billDetail.getMetric().getNumber();
                List<String> metricDimMembers = dimMembers.get(SysDimensionEnum.Metric.getNumber());
                if(metricDimMembers == null || !metricDimMembers.contains(metricNumber)) {
                    errorMsg.append(ResManager.loadResFormat("度量成员“%1”没有权限或为非明细节点", "AdjustBillApi_59", "epm-eb-formplugin", metricNumber)).append("、");
                }

                String periodNumber = billDetail.getBudgetPeriod().getNumber();
                List<String> periodDimMembers = dimMembers.get(SysDimensionEnum.BudgetPeriod.getNumber());
                if(periodDimMembers == null || !periodDimMembers.contains(periodNumber)) {
                    errorMsg.append(ResManager.loadResFormat("预算期间成员“%1”没有权限或为非明细节点", "AdjustBillApi_58", "epm-eb-formplugin", periodNumber)).append("、");
                }

                // Without a leaf account there is no dataset to check the row against, so the
                // collected messages are recorded and the loop stops.
                if (accountObj == null){
                    errorMsgList.add(errorMsg.toString());
                    break;
                } else {
                    Long datasetId = accountObj.getLong("dataset");
                    // Example: with dataset dimensions Entity (id 11) and Metric (id 12) and
                    // allviewIds {Entity: 500}, viewIds becomes {11: 500}, and Metric has no view
                    // entry.
                    viewIds.clear();
                    Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(datasetId);
                    for(Entry<String, Dimension> dimensionEntry : dimensionMap.entrySet()){
                        Dimension dimension = dimensionEntry.getValue();
                        if(allviewIds.containsKey(dimension.getNumber())){
                            viewIds.put(dimension.getId(), allviewIds.get(dimension.getNumber()));
                        }
                    }
                    // The view check appends its reasons to errorMsg with "," separators and
                    // returns false if any dimension or member is missing.
                    boolean isExist = this.isViewDimExist(billDetail, datasetId, errorMsg, dimensionMap, viewIds);
                    if(isExist){
                        // An internal company is required when it is shown for the bill type and
                        // the account's dataset has that dimension.
                        boolean hasIC = isShowIC && AdjustHelper.isHasInternalCompany(this.modelId,datasetId,hasICDataIds);
                        if(hasIC){
                            if(billDetail.getInternalcompany() == null){
                                errorMsg.append(ResManager.loadResFormat("%1不能为空", "AdjustBillApi_10", "epm-eb-formplugin", modelCacheHelper.getDimension(SysDimensionEnum.InternalCompany.getNumber()).getName())).append("、") ;
                            }else{
                                //校验维度成员是否为明细节点
                                Member icMember = modelCacheHelper.getMember(SysDimensionEnum.InternalCompany.getNumber(), allviewIds.get(SysDimensionEnum.InternalCompany.getNumber()),billDetail.getInternalcompany().getNumber());
                                if (icMember != null && !icMember.isLeaf()){
                                    errorMsg.append(ResManager.loadResFormat("%1【%2】没有权限或为非明细节点", "AdjustBillApi_40", "epm-eb-formplugin", SysDimensionEnum.InternalCompany.getNumber(),  billDetail.getInternalcompany().getNumber())).append("、");
                                }
                            }
                        }else{
                            //不需要往来组织时清空
                            billDetail.setInternalcompany(null);
                        }
                        // Only the custom dimensions that the account's dataset contains count for
                        // this row, so rows with different accounts may need different numbers of
                        // custom dimensions.
                        Map<String, Dimension> rowCustomDimMap = AdjustBillUtil.getCustomDimsByDataset(this.modelId,datasetId, customDimMap);
                        if (rowCustomDimMap.size() > 0) {
                            List<CustomDimDto> customDimList = billDetail.getCustomDimList();
                            if (CollectionUtils.isEmpty(customDimList)) {
                                // The extra account argument does not appear in this fixed text.
                                errorMsg.append(ResManager.loadResFormat("自定义维度不能为空", "AdjustBillApi_38", "epm-eb-formplugin", accountNumber)).append("、");
                            } else if(customDimList.size()!= rowCustomDimMap.size()){
                                errorMsg.append(ResManager.loadResFormat("自定义维度个数与实际不符", "AdjustBillApi_39", "epm-eb-formplugin", accountNumber)).append("、");
                            }else {
                                for (CustomDimDto customDim: customDimList) {
                                    String customDimNumber = customDim.getDimNumber();
                                    String customDimMemberNumber = customDim.getMemberNumber();
                                    List<String> customDimMembers = dimMembers.get(customDimNumber);
                                    if(customDimMembers == null || !customDimMembers.contains(customDimMemberNumber)) {
                                        errorMsg.append(ResManager.loadResFormat("%1【%2】没有权限或为非明细节点", "AdjustBillApi_40", "epm-eb-formplugin", customDimNumber, customDimMemberNumber)).append("、");
                                    }
                                }
                            }

                        } else {
                            List<CustomDimDto> customDimList = billDetail.getCustomDimList();
                            if(!CollectionUtils.isEmpty(customDimList)) {
                                errorMsg.append(ResManager.loadResFormat("科目所属的数据集没有自定义维度,请去除", "AdjustBillApi_41", "epm-eb-formplugin", accountNumber)).append("、");
                            }
                        }
                        // The same two-decimal limit as on Eb rows, checked only after the view
                        // checks pass.
                        BigDecimal adjustData = billDetail.getAdjustData();
                        if (adjustData.scale() > 2) {
                            errorMsg.append(ResManager.loadKDString("调整金额只能保留2位小数", "AdjustBillApi_42", "epm-eb-formplugin")).append("、");
                        }
                        if (StringUtils.isNotEmpty(errorMsg.toString())) {
                            errorMsg.deleteCharAt(errorMsg.lastIndexOf("、"));
                            errorMsgList.add(ResManager.loadResFormat("第%1行分录%2", "AdjustBillApi_43", "epm-eb-formplugin", i+1, errorMsg.toString()));
                        }
                    }else{
                        // The trailing "," from isViewDimExist is removed, the text is recorded
                        // without a row-number prefix, and the loop stops.
                        if(errorMsg.charAt(errorMsg.length() -1) == ','){
                            errorMsg.setLength(errorMsg.length() - 1);
                        }
                        errorMsgList.add(errorMsg.toString());
                        break;
                    }
                }
            }

            // With repeated dimensions allowed, bill type 2 still rejects groups in which two rows
            // share a dimension combination; the group numbers are listed once, joined by "、".
            if (allowSameDims &&requestDto.getBillType().intValue() == 2){
                Set<String> errorGroupNums = getErrorGroupNums(billDetailList);
                if (!CollectionUtils.isEmpty(errorGroupNums)){
                    StringBuilder rowErrorStr = new StringBuilder();
                    rowErrorStr.append(ResManager.loadKDString("调剂组号：","AdjustBillValidator_10", "epm-eb-business"));
                    for (String groupNum:errorGroupNums){
                        rowErrorStr.append(groupNum).append("、");
                    }
                    rowErrorStr.deleteCharAt(rowErrorStr.lastIndexOf("、"));
                    rowErrorStr.append("，");
                    rowErrorStr.append(ResManager.loadKDString("存在相同的维度组合。","AdjustBillValidator_9", "epm-eb-business"));
                    errorMsgList.add(rowErrorStr.toString());
                }
            }
        }

        // Each group's amounts must sum exactly to zero. Example: group A with 100.00 and -100.00
        // sums to 0 and passes; 100.00 and -90.00 sums to 10.00 and is reported.
        for(Entry<String, List<BigDecimal>> groupEntry : sameGroupMap.entrySet()) {
            List<BigDecimal> groupList = groupEntry.getValue();
            BigDecimal adjustData = BigDecimal.ZERO;
            for (BigDecimal adjustValue : groupList) {
                adjustData = adjustData.add(adjustValue);
            }
            if (adjustData.compareTo(BigDecimal.ZERO) != 0) {
                String key = groupEntry.getKey();
                errorMsgList.add(ResManager.loadResFormat("%1组的调整数据不平衡", "AdjustBillApi_44", "epm-eb-formplugin", key));
            }
        }

        // All row, group and balance messages are thrown together, joined with ";".
        if (errorMsgList.size() > 0) {
            throw new KDBizException(String.join(";", errorMsgList));
        }
    }

    /**
     * The applier, department, company and position are set only for new bills, so editing keeps
     * the original applier. The apply date and status are reset on every save.
     */
    private void setBillHeadValue(AdjustBillSaveRequestDto requestDto, DynamicObject adjustBill) {
        Long userId = UserUtils.getUserId();
        if (IDUtils.isNull(requestDto.getBillId())) {
            adjustBill.set("applier", userId);
            this.setUserInfo(adjustBill, userId);
        }
        adjustBill.set("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
        adjustBill.set("applydate", new Date());
        adjustBill.set("billtype", requestDto.getBillType());
        adjustBill.set("model", this.modelId);

        // Eb bills store the year. Data type and change type are looked up with an empty number
        // because getDataType and getChangeType use fixed member numbers for Eb models.
        if (AdjustBillUtil.isEb(this.modelId)) {
            adjustBill.set("year", this.getYear(modelId, requestDto.getYear().getNumber()));
            adjustBill.set("datatype", this.getDataType(modelId, ""));
            adjustBill.set("changetype", this.getChangeType(modelId, ""));
        } else {
            // bizModelId was set by verifyBillHead on this path.
            adjustBill.set("bizmodel", this.bizModelId);
            adjustBill.set("datatype", this.getDataType(modelId, requestDto.getDataType().getNumber()));
            adjustBill.set("changetype", this.getChangeType(modelId, requestDto.getChangeType().getNumber()));
        }
        // Version and currency ids come from member-tree queries that throw when the number is
        // missing from the model.
        adjustBill.set("version", this.getVersion(modelId, requestDto.getVersion().getNumber()));
        adjustBill.set("currency", this.getCurrency(modelId, requestDto.getCurrency().getNumber()));
        adjustBill.set("adjustreason", requestDto.getAdjustReason());
    }

    /**
     * Rebuilds every entry row from the request. It sets seq from 1, each row's member ids and
     * amounts, a multi-period list of distinct periods, and an ordersign "group:periodIndex" that
     * groups rows by their non-period dimensions.
     */
    private void setBillDetailValue(AdjustBillSaveRequestDto requestDto, DynamicObject adjustBill) {
        DynamicObjectCollection billDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        // Existing entries are dropped and replaced, so the request must carry every row the bill
        // should keep.
        if (IDUtils.isNotNull(requestDto.getBillId())) {
            billDetails.clear();
        }
        List<AdjustBillDetailRequestDto> billDetailList = requestDto.getDetailList();
        // Distinct period ids in first-seen order; the ordersign period index is the position in
        // this list plus one.
        List<Long> periodIds = new ArrayList<>(billDetailList.size());
        // Rows keyed by their dimension members without the period, so rows that differ only by
        // period share a key.
        Map<String, List<DynamicObject>> billDetailMap = new HashMap<>(billDetailList.size());
        if (AdjustBillUtil.isEb(this.modelId)) {
            int seq = 1;
            // The multi-period field is emptied and refilled so it lists exactly the periods of
            // the new rows.
            DynamicObjectCollection periods = adjustBill.getDynamicObjectCollection("multperiod");
            if (!periods.isEmpty()) {
                periods.clear();
            }
            // 财务云
            for (AdjustBillDetailRequestDto billDetailDto : billDetailList) {
                StringBuilder rowCustomDims = new StringBuilder();
                DynamicObject billDetail = billDetails.addNew();
                billDetail.set("seq", seq);
                seq++;
                billDetail.set("groupnum", billDetailDto.getGroupNum());
                // 期间
                Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
                String periodNumber = billDetailDto.getPeriod().getNumber();
                Dimension periodDimension = dimensionMap.get(SysDimensionEnum.Period.getNumber());
                // Members are looked up by number with view id 0; verifyBillDetail has already
                // confirmed each number is a writable leaf.
                Member periodMember = periodDimension.getMember(0L, periodNumber);
                Long periodId = periodMember.getId();

                billDetail.set("period", periodId);

                // Each period id is added once to the period field, even when many rows use it.
                if (!periodIds.contains(periodId)) {
                    periodIds.add(periodId);
                    DynamicObject period = periods.addNew();
                    period.set("fbasedataid_id", periodId);
                }
                // 组织
                String entityNumber = billDetailDto.getEntity().getNumber();
                Dimension entityDimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
                Member entityMember = entityDimension.getMember(0L, entityNumber);
                billDetail.set("entity", entityMember.getId());
                // 科目
                String accountNumber = billDetailDto.getAccount().getNumber();
                Dimension accountDimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
                Member accountMember = accountDimension.getMember(0L, accountNumber);
                billDetail.set("account", accountMember.getId());
                // The key starts "entity!!account", and custom member numbers are appended in the
                // order the request lists them.
                rowCustomDims.append(entityNumber).append("!!").append(accountNumber);
                // 自定义维度
                Map<String, Dimension> customDimMap = AdjustBillUtil.getCustomDimsByModel(this.modelId);
                List<CustomDimDto> customDimList = billDetailDto.getCustomDimList();
                if (!CollectionUtils.isEmpty(customDimList)) {
                    for (CustomDimDto customDimDto : customDimList) {
                        String customDimNumber = customDimDto.getDimNumber();
                        String customDimMemberNumber = customDimDto.getMemberNumber();
                        // The request names a custom dimension by number. The matching entry's map
                        // key names the row field that receives the member id, and unmatched
                        // numbers are skipped.
                        for (Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                            String customDimKey = customDimEntry.getKey();
                            Dimension customDim = customDimEntry.getValue();
                            String customDimNumberV = customDim.getNumber();
                            if(customDimNumberV.equals(customDimNumber)) {
                                Dimension customDimension = dimensionMap.get(customDimNumber);
                                Member customDimMember = customDimension.getMember(0L, customDimMemberNumber);
                                billDetail.set(customDimKey, customDimMember.getId());
                                rowCustomDims.append("!!").append(customDimMemberNumber);
                                break;
                            }
                        }
                    }
                }

                if(billDetailMap.containsKey(rowCustomDims.toString())) {
                    List<DynamicObject> detailBillList = billDetailMap.get(rowCustomDims.toString());
                    detailBillList.add(billDetail);
                } else {
                    List<DynamicObject> detailBillList = new ArrayList<>(billDetailList.size());
                    detailBillList.add(billDetail);
                    billDetailMap.put(rowCustomDims.toString(), detailBillList);
                }
                // The final amount starts equal to the adjust amount.
                billDetail.set("adjustdata", billDetailDto.getAdjustData());
                billDetail.set("finaldata", billDetailDto.getAdjustData());
            }
            // i counts keys in HashMap iteration order. Example: periodIds [P1, P2] and a key with
            // rows for P2 and P1 gives ordersign "0:2" and "0:1"; the next key uses 1.
            int i = 0;
            for(Entry<String, List<DynamicObject>> billEntry : billDetailMap.entrySet()) {
                List<DynamicObject> adjustBillDetails = billEntry.getValue();
                for(int j=0;j<adjustBillDetails.size();j++) {
                    DynamicObject billDetail = adjustBillDetails.get(j);
                    Long periodId = billDetail.getLong("period");
                    int index = periodIds.indexOf(periodId);
                    //notice:ordersign排序规则：期间沿用新增分录的顺序
                    billDetail.set("ordersign", i + ":" + (index + 1));
                }
                i++;
            }
        } else {
            // 预算云
            int seq = 1;
            // Non-Eb rows take their dimensions from the dataset of each row's account, and custom
            // dimensions from the business model narrowed to that dataset.
            Map<String, Dimension> customDimMap = AdjustBillUtil.getCustomDimsByBizModel(this.modelId, this.bizModelId);
            DynamicObjectCollection periods = adjustBill.getDynamicObjectCollection("budgetperiods");
            if (!periods.isEmpty()) {
                periods.clear();
            }
            // Distinct budget period numbers in first-seen order; this list gives the period index
            // and the row count per period block in ordersign.
            List<String> periodNums = new ArrayList<>(billDetailList.size());
            // View ids per dimension for the business model, used for the entity, internal company
            // and custom member lookups.
            Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(this.bizModelId);
            for (AdjustBillDetailRequestDto billDetailDto : billDetailList) {
                StringBuilder rowCustomDims = new StringBuilder();
                DynamicObject billDetail = billDetails.addNew();
                billDetail.set("seq", seq);
                // 调剂组号
                billDetail.set("groupnum", billDetailDto.getGroupNum());
                seq++;
                // 科目
                String accountNumber = billDetailDto.getAccount().getNumber();
                // getAccountObj matches leaf accounts only; verifyBillDetail already stopped when
                // the account was not found.
                DynamicObject accountObj = this.getAccountObj(modelId, accountNumber);
                Long datasetId = accountObj.getLong("dataset");

                Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap(datasetId);

                // 预算期间
                String periodNumber = billDetailDto.getBudgetPeriod().getNumber();
                // The budget period, account and metric are looked up with view id 0, while the
                // entity uses the business model's view.
                Dimension periodDimension = dimensionMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                Member periodMember = periodDimension.getMember(0L, periodNumber);
                Long periodId = periodMember.getId();

                billDetail.set("budgetperiod", periodId);

                if (!periodIds.contains(periodId)) {
                    periodIds.add(periodId);
                    DynamicObject period = periods.addNew();
                    period.set("fbasedataid_id", periodId);
                }
                // 组织
                String entityNumber = billDetailDto.getEntity().getNumber();
                Dimension entityDimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
                Member entityMember = entityDimension.getMember(dimViewMap.get(SysDimensionEnum.Entity.getNumber()), entityNumber);
                billDetail.set("entity", entityMember.getId());

                // 科目
                Dimension accountDimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
                Member accountMember = accountDimension.getMember(0L, accountNumber);
                billDetail.set("account", accountMember.getId());
                // 度量
                String metricNumber = billDetailDto.getMetric().getNumber();
                Dimension metricDimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
                Member metricMember = metricDimension.getMember(0L, metricNumber);
                billDetail.set("metric", metricMember.getId());
                // The key is "entity!!account!!metric", with the internal company and custom
                // member numbers appended after it.
                rowCustomDims.append(entityNumber).append("!!").append(accountNumber).append("!!").append(metricNumber);

                //往来组织
                Dimension icDimension = dimensionMap.get(SysDimensionEnum.InternalCompany.getNumber());
                // The internal company is written only when the row still carries one
                // (verifyBillDetail clears it when not needed) and the dataset has that dimension.
                // Its number joins the key even if the member lookup returns null.
                if(billDetailDto.getInternalcompany() != null && icDimension != null) {
                    Member icMember = icDimension.getMember(dimViewMap.get(icDimension.getNumber()), billDetailDto.getInternalcompany().getNumber());
                    if (icMember != null){
                        billDetail.set("internalcompany", icMember.getId());
                    }
                    rowCustomDims.append("!!").append(billDetailDto.getInternalcompany().getNumber());
                }

                // 自定义维度
                Map<String, Dimension> rowCustomDimMap = AdjustBillUtil.getCustomDimsByDataset(this.modelId,datasetId, customDimMap);

                List<CustomDimDto> customDimList = billDetailDto.getCustomDimList();
                if (!CollectionUtils.isEmpty(customDimList)) {
                    for (CustomDimDto customDimDto : customDimList) {
                        String customDimNumber = customDimDto.getDimNumber();
                        String customDimMemberNumber = customDimDto.getMemberNumber();
                        for (Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                            String customDimKey = customDimEntry.getKey();
                            Dimension customDim = customDimEntry.getValue();
                            String customDimNumberV = customDim.getNumber();
                            if(customDimNumberV.equals(customDimNumber)) {
                                Dimension customDimension = dimensionMap.get(customDimNumber);
                                Member customDimMember = customDimension.getMember(dimViewMap.get(customDimNumber), customDimMemberNumber);
                                billDetail.set(customDimKey, customDimMember.getId());
                                rowCustomDims.append("!!").append(customDimMemberNumber);
                                break;
                            }
                        }
                    }
                }

                if(billDetailMap.containsKey(rowCustomDims.toString())) {
                    List<DynamicObject> detailBillList = billDetailMap.get(rowCustomDims.toString());
                    detailBillList.add(billDetail);
                } else {
                    List<DynamicObject> detailBillList = new ArrayList<>(billDetailList.size());
                    detailBillList.add(billDetail);
                    billDetailMap.put(rowCustomDims.toString(), detailBillList);
                }
                billDetail.set("adjustdata", billDetailDto.getAdjustData());
                billDetail.set("finaldata", billDetailDto.getAdjustData());
                // Distinct budget period numbers are collected from the filled entry, in the order
                // rows first use them.
                String periodNum = billDetail.getString("budgetperiod.number");
                if (!periodNums.contains(periodNum)) {
                    periodNums.add(periodNum);
                }
            }
            // Within one key, a new i starts every periodNums.size() rows. Example: 2 distinct
            // periods and a key with 4 rows gives i 0, 0, 1, 1; the next key then starts at 2.
            int i = 0;
            for(Entry<String, List<DynamicObject>> billEntry : billDetailMap.entrySet()) {
                List<DynamicObject> adjustBillDetails = billEntry.getValue();
                for(int j=0;j<adjustBillDetails.size();j++) {
                    if(j != 0 && j%periodNums.size() == 0) {
                        i++;
                    }
                    DynamicObject billDetail = adjustBillDetails.get(j);
                    String periodNumber = billDetail.getString("budgetperiod.number");
                    int index = periodNums.indexOf(periodNumber);
                    //notice:ordersign排序规则：期间沿用新增分录的顺序
                    billDetail.set("ordersign", i + ":" + (index + 1));
                }
                i++;
            }
        }
    }

    /**
     * Builds an empty object of the entity, optionally stamps a property with the server time, and
     * asks the code-rule service for the next number. saveBill passes null, so no property is set.
     */
    private String getCodeRuleNumber(String entityNumber, String property) {
        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        if (property != null) {
            dy.set(property, TimeServiceHelper.getTimeStamp());
        }
        return service.getNumber(entityNumber, dy, null);
    }

    /**
     * Fills department, company and position from the user's first entry row. It throws when the
     * user, that entry or its department is missing; company and position are set only when found.
     */
    private void setUserInfo(DynamicObject adjustBill, Long userId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", userId);
        DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user",
                "entryentity,entryentity.dpt,entryentity.position", qfBuilder.toArrays());
        if (user == null) {
            throw new KDBizException(ResManager.loadKDString("获取用户信息失败。", "EbAdjustBillEditPlugin_24", "epm-eb-formplugin"));
        }
        DynamicObjectCollection companyInfos = user.getDynamicObjectCollection("entryentity");
        if (companyInfos.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("获取申请人的组织信息失败。", "AdjustBillApi_45", "epm-eb-formplugin"));
        }
        DynamicObject department = companyInfos.get(0).getDynamicObject("dpt");
        if (department == null) {
            throw new KDBizException(ResManager.loadKDString("获取申请人部门信息失败。", "AdjustBillApi_46", "epm-eb-formplugin"));
        }
        adjustBill.set("department", department.getString("id"));
        // The company is derived from the department's org unit and left unset when the helper
        // returns null.
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(department.getLong("id"));
        if (company != null) {
            adjustBill.set("company", company.get("id"));
        }
        String position = companyInfos.get(0).getString("position");
        if (position != null) {
            adjustBill.set("position", position);
        }
    }

    /**
     * Resolves the year member id by number within the model and throws when it is missing.
     */
    private Long getYear(Long modelId, String yearNumber) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=", yearNumber));
        DynamicObject yearObj = QueryServiceHelper.queryOne("epm_yearmembertree", "id", qFilter.toArray());
        if (yearObj == null) {
            throw new KDBizException(ResManager.loadKDString("财年不存在", "AdjustBillApi_47", "epm-eb-formplugin"));
        }
        return yearObj.getLong("id");
    }

    /**
     * Eb models always use the member numbered "Budget" and ignore dataTypeNumber. Other models
     * must name a leaf member.
     */
    private Long getDataType(Long modelId, String dataTypeNumber) {
        //财务云固定数据类型为：Budget
        QFilter qFilter = new QFilter("model", "=", modelId);
        if (AdjustBillUtil.isEb(modelId)) {
            qFilter.and(new QFilter("number", "=", "Budget"));
        } else {
            qFilter.and(new QFilter("isleaf", "=", true));
            qFilter.and(new QFilter("number", "=", dataTypeNumber));
        }
        DynamicObject memberObj = QueryServiceHelper.queryOne("epm_datatypemembertree", "id", qFilter.toArray());
        if (memberObj == null) {
            throw new KDBizException(ResManager.loadKDString("数据类型不存在", "AdjustBillApi_48", "epm-eb-formplugin"));
        }
        return memberObj.getLong("id");
    }

    /**
     * Eb models always use the member numbered "CurrentPeriod"; other models need a leaf member
     * with the given number.
     */
    private Long getChangeType(Long modelId, String changeTypeNumber) {
        //财务云固定变动类型为：CurrentPeriod
        QFilter qFilter = new QFilter("model", "=", modelId);
        if (AdjustBillUtil.isEb(modelId)) {
            qFilter.and("number", "=", "CurrentPeriod");
        } else {
            qFilter.and(new QFilter("isleaf", "=", true));
            qFilter.and(new QFilter("number", "=", changeTypeNumber));
        }
        DynamicObject memberObj = QueryServiceHelper.queryOne("epm_changetypemembertree", "id", qFilter.toArray());
        if (memberObj == null) {
            throw new KDBizException(ResManager.loadKDString("变动类型不存在", "AdjustBillApi_49", "epm-eb-formplugin"));
        }
        return memberObj.getLong("id");
    }

    /**
     * Resolves a version member id by number within the model; the leaf flag is not checked here.
     */
    private Long getVersion(Long modelId, String versionNumber) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=", versionNumber));
        DynamicObject versionObj = QueryServiceHelper.queryOne("epm_versionmembertree", "id", qFilter.toArray());
        if (versionObj == null) {
            throw new KDBizException(ResManager.loadKDString("版本不存在", "AdjustBillApi_50", "epm-eb-formplugin"));
        }
        return versionObj.getLong("id");
    }

    /**
     * Resolves a currency member id by number within the model and throws when it is missing.
     */
    private Long getCurrency(Long modelId, String currencyNumber) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=", currencyNumber));
        DynamicObject currencyObj = QueryServiceHelper.queryOne("epm_currencymembertree", "id", qFilter.toArray());
        if (currencyObj == null) {
            throw new KDBizException(ResManager.loadKDString("币种不存在", "AdjustBillApi_51", "epm-eb-formplugin"));
        }
        return currencyObj.getLong("id");
    }

    /**
     * For every model dimension, lists the numbers of leaf members the user may write. A null
     * permission set adds every leaf, and an empty set adds none.
     */
    private Map<String, List<String>> getDimMembers(Long modelId) {
        Map<String, List<String>> dimMemberMap = new HashMap<>(16);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
        for (Dimension dimension : dimensionList) {
            String dimensionNumber = dimension.getNumber();
            // Write permission is read with business model and view id 0, so it applies across the
            // whole model.
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber, modelId, 0L, 0L, DimMembPermType.WRITE, true);

            List<Member> leafMembers = modelCacheHelper.getDimension(dimensionNumber).getLeafMembers();
            List<String> memberList = new ArrayList<>(16);
            for (Member member : leafMembers) {
                Long memberId = member.getId();
                if (writePermMembIds == null || writePermMembIds.contains(memberId)) {
                    memberList.add(member.getNumber());
                }
            }
            dimMemberMap.put(dimensionNumber, memberList);
        }
        return dimMemberMap;
    }

    /**
     * Like the model-wide version, but scoped to the business model's dimensions and views. It
     * reads the cache into a local variable rather than the field.
     */
    private Map<String, List<String>> getDimMembers(Long modelId, Long bizModelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, List<String>> dimMemberMap = new HashMap<>(16);
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        for (Dimension dimension : dimensionList) {
            String dimensionNumber = dimension.getNumber();
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber, modelId, bizModelId, dimViewMap.get(dimensionNumber), DimMembPermType.WRITE, true);
            List<Member> leafMembers = modelCacheHelper.getDimension(dimensionNumber).getLeafMembers(dimViewMap.get(dimensionNumber));
            // Account leaves are further limited to the business model's datasets. Example:
            // datasets [7], and leaves A1 (dataset 7) and A2 (dataset 9), leaves only A1 before
            // the permission filter.
            if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(bizModelId);
                List<Member> accountMembers = leafMembers.stream().filter(e -> datasetIds.contains(e.getDatasetId())).collect(Collectors.toList());
                for (Iterator<Member> iterator = accountMembers.iterator(); iterator.hasNext(); ) {
                    Member member = iterator.next();
                    // Here a null permission set also keeps every member, the same rule the other
                    // branch applies.
                    if (writePermMembIds != null && !writePermMembIds.contains(member.getId())) {
                        iterator.remove();
                    }
                }
                dimMemberMap.put(dimensionNumber, accountMembers.stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            } else {
                List<String> memberList = new ArrayList<>(16);
                for (Member member : leafMembers) {
                    Long memberId = member.getId();
                    if (writePermMembIds == null || writePermMembIds.contains(memberId)) {
                        memberList.add(member.getNumber());
                    }
                }
                dimMemberMap.put(dimensionNumber, memberList);
            }
        }
        return dimMemberMap;
    }

    /**
     * Returns the leaf account with this number and its dataset id, or null when there is none.
     */
    private DynamicObject getAccountObj(Long modelId, String accountNumber) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("isleaf", "=", true);
        qFilter.and("number", "=", accountNumber);
        String selectFields = "id,name,parent.id,isleaf,level,dataset";
        return QueryServiceHelper.queryOne("epm_accountmembertree", selectFields, qFilter.toArray());
    }

    /**
     * Always reports "not a duplicate" when repeated dimensions are allowed, and also leaves
     * rowCustomDimSet unchanged in that case.
     */
    private boolean validateRowDimSame(AdjustBillDetailRequestDto billDetail, Set<String> rowCustomDimSet, boolean hasIC, boolean allowSameDims){
        if (allowSameDims){
            return false;
        }
        return this.isRowCustomDimSame(billDetail, rowCustomDimSet, hasIC);
    }

    /**
     * Builds the row key "period!!entity!!account" (Eb) or
     * "budgetPeriod!!entity!!account!!metric[!!ic]" (other models), then appends custom member
     * numbers. It returns true if the key was seen before and records it otherwise.
     */
    private boolean isRowCustomDimSame(AdjustBillDetailRequestDto billDetail, Set<String> rowCustomDimSet,boolean hasIC) {
        boolean isSame = false;
        StringBuilder rowCustomDims = new StringBuilder();
        String entityNumber = billDetail.getEntity().getNumber();
        String accountNumber = billDetail.getAccount().getNumber();
        if (AdjustBillUtil.isEb(this.modelId)) {
            // 财务云
            String periodNumber = billDetail.getPeriod().getNumber();
            rowCustomDims.append(periodNumber).append("!!").append(entityNumber).append("!!").append(accountNumber);
        } else {
            // 预算云
            String periodNumber = billDetail.getBudgetPeriod().getNumber();
            String metricNumber = billDetail.getMetric().getNumber();
            rowCustomDims.append(periodNumber).append("!!").append(entityNumber).append("!!").append(accountNumber).append("!!").append(metricNumber);
            // The internal company counts only when the caller says the row's dataset uses it, so
            // two rows differing only by a company that is not used count as duplicates.
            if(hasIC && billDetail.getInternalcompany() != null){
                rowCustomDims.append("!!").append(billDetail.getInternalcompany().getNumber());
            }
        }
        // 自定义维度
        List<CustomDimDto> customDimList = billDetail.getCustomDimList();
        // Only member numbers are appended, in request order, and empty ones are skipped. Example:
        // custom members [C1, ""] add "!!C1".
        if (!CollectionUtils.isEmpty(customDimList)) {
            for (CustomDimDto customDimDto : customDimList) {
                String dimMemberNumber = customDimDto.getMemberNumber();
                if(StringUtils.isNotEmpty(dimMemberNumber)){
                    rowCustomDims.append("!!").append(dimMemberNumber);
                }
            }
        }

        // The key always contains at least the separators, so every row is tested and recorded.
        if (StringUtils.isNotEmpty(rowCustomDims.toString())) {
            if (rowCustomDimSet.contains(rowCustomDims.toString())) {
                isSame = true;
            } else {
                rowCustomDimSet.add(rowCustomDims.toString());
            }
        }
        return isSame;
    }
    
    /**
     * Checks that the row's entity and metric, and its internal company when given, exist in the
     * dataset and in the business model's view. It also checks each custom dimension. Reasons are
     * appended to errorMsg, and the method returns false on any failure.
     */
    private boolean isViewDimExist(AdjustBillDetailRequestDto billDetail, Long datasetId, StringBuilder errorMsg , Map<String, Dimension> dimensionMap, Map<Long, Long> viewIds){
        boolean isExistViewDim = true;
        Dimension entityDimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
        Dimension metricDimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
        Dimension icDimension = dimensionMap.get(SysDimensionEnum.InternalCompany.getNumber());
        if(entityDimension == null) {
            isExistViewDim = false;
            errorMsg.append(ResManager.loadKDString("数据集不存在【组织】维度", "AdjustBillApi_52", "epm-eb-formplugin")).append(",");
        } else{
            Long entityViewId = viewIds.get(entityDimension.getId());
            String entityMemberNum = billDetail.getEntity().getNumber();
            // When the number is not found in the view, the id stays 0L and the lookup by id
            // within the view decides whether the member counts as present.
            Long entityMemberId = 0L;
            Member entityDimMember = entityDimension.getMember(entityViewId, entityMemberNum);
            if(entityDimMember != null) {
                entityMemberId = entityDimMember.getId();
            }

            Member entityMember = getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityMemberId);
            if(entityMember == null) {
                isExistViewDim = false;
                errorMsg.append(ResManager.loadKDString("【组织】不在业务模型对应的视图里", "AdjustBillApi_53", "epm-eb-formplugin")).append(",");
            }
        }

        if(metricDimension == null) {
            isExistViewDim = false;
            errorMsg.append(ResManager.loadKDString("数据集不存在【度量】维度", "AdjustBillApi_54", "epm-eb-formplugin")).append(",");
        } else{
            Long metricViewId = viewIds.get(metricDimension.getId());
            String metricMemberNum = billDetail.getMetric().getNumber();
            Long metricMemberId = 0L;
            Member metricDimMember = metricDimension.getMember(metricViewId, metricMemberNum);
            if(metricDimMember != null) {
                metricMemberId = metricDimMember.getId();
            }
            Member metricMember = getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, metricMemberId);
            if(metricMember == null) {
                isExistViewDim = false;
                errorMsg.append(ResManager.loadKDString("【度量】不在业务模型对应的视图里", "AdjustBillApi_55", "epm-eb-formplugin")).append(",");
            }
        }

        // The internal company is checked only when the row still carries one.
        if(billDetail.getInternalcompany() != null){
            if(icDimension == null){
                isExistViewDim = false;
                errorMsg.append(ResManager.loadKDString("数据集不存在【往来组织】维度", "AdjustBillApi_61", "epm-eb-formplugin")).append(",");
            }else{
                Long icViewId = viewIds.get(icDimension.getId());
                String icMemberNum = billDetail.getInternalcompany().getNumber();
                Long icMemberId = 0L;
                Member icDimMember = icDimension.getMember(icViewId, icMemberNum);
                if(icDimMember != null) {
                    icMemberId = icDimMember.getId();
                }
                Member icMember = getMember(SysDimensionEnum.InternalCompany.getNumber(), icViewId, icMemberId);
                if(icMember == null) {
                    isExistViewDim = false;
                    errorMsg.append(ResManager.loadKDString("【往来组织】不在业务模型对应的视图里", "AdjustBillApi_60", "epm-eb-formplugin")).append(",");
                }
            }
        }


        // dimList collects custom dimensions the dataset lacks; dimViewList collects those with no
        // view or whose member is outside the view.
        List<String> dimList = new ArrayList<>(16);
        List<String> dimViewList = new ArrayList<>(16);
        List<CustomDimDto> customDimList = billDetail.getCustomDimList();
        if (!CollectionUtils.isEmpty(customDimList)) {
            for (CustomDimDto customDimDto : customDimList) {
                String customDimNumber = customDimDto.getDimNumber();
                String customDimName = customDimDto.getDimName();
                Dimension dimension = dimensionMap.get(customDimNumber);
                if(dimension == null) {
                    dimList.add(customDimName);
                } else{
                    Long dimViewId = viewIds.get(dimension.getId());
                    // A null or zero view id counts as the dimension having no view in the
                    // business model.
                    if(dimViewId == null || dimViewId == 0L) {
                        dimViewList.add(customDimName);
                    } else{
                        Member customDimMember = dimension.getMember(dimViewId, customDimDto.getMemberNumber());
                        if(customDimMember == null) {
                            // A member number not found in the view is not reported here; it is
                            // left to the dimMembers check in verifyBillDetail.
                            continue;
                        }
                        Member customMember = getMember(customDimNumber, dimViewId, customDimMember.getId());
                        if(customMember == null) {
                            dimViewList.add(customDimName);
                        }
                    }
                }
            }
        }

        // Names are joined with ";" and the message is appended without a trailing separator.
        if(dimList.size() > 0) {
            StringBuilder errorInfo = new StringBuilder();
            for (String name : dimList) {
                errorInfo.append(name).append(";");
            }
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));
            isExistViewDim = false;
            errorMsg.append(ResManager.loadResFormat("科目所属的数据集不存在维度：%1", "AdjustBillApi_56", "epm-eb-formplugin", errorInfo.toString()));
        }
        if(dimViewList.size() > 0) {
            StringBuilder errorInfo = new StringBuilder();
            for (String name : dimViewList) {
                errorInfo.append(name).append(";");
            }
            errorInfo.deleteCharAt(errorInfo.lastIndexOf(";"));
            isExistViewDim = false;
            errorMsg.append(ResManager.loadResFormat("业务模型对应的视图不存在维度：%1", "AdjustBillApi_57", "epm-eb-formplugin", errorInfo.toString()));
        }
        return isExistViewDim;
    }

    /**
     * Looks up a member by id within a view in the request's model cache.
     */
    private Member getMember(String dimensionNumber, Long viewId, Long memberId){
        return modelCacheHelper.getMember(dimensionNumber, viewId, memberId);
    }

    /**
     * For each set of rows sharing a dimension combination, any group number used by two of those
     * rows is returned. Example: rows 0 and 2 share dimensions and both are in group G1, so G1 is
     * returned; if they were in G1 and G2, nothing is.
     */
    private Set<String> getErrorGroupNums(List<AdjustBillDetailRequestDto> detailList) {
        Set<String> errorGroupNums = new HashSet<>(16);
        Map<String, Set<Integer>> sameDimRowMap = AdjustBillUtil.getSameDimRowMap(detailList);
        for(Entry<String, Set<Integer>> entry : sameDimRowMap.entrySet()) {
            Set<Integer> rows = entry.getValue();
            Set<String> groupNums = new HashSet<>(rows.size());
            for(int row : rows) {
                AdjustBillDetailRequestDto billDetail = detailList.get(row);
                String groupNum = billDetail.getGroupNum();
                // Set.add returns false for a number already seen in this combination, which marks
                // that group as having a repeat.
                if (!groupNums.add(groupNum)) {
                    errorGroupNums.add(groupNum);
                }
            }
        }
        return errorGroupNums;
    }
}

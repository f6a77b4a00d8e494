/*
 * Static helpers for the adjustment-bill open API. They pick the page entity for EB or BGM models,
 * map custom dimensions onto the detail fields customdim1, customdim2 and so on, and query budget
 * balances for a bill's rows. A balance query starts in queryEbBalance or queryBgmBalance and goes
 * through getEbDimList or getBgmDimList, which turn non-zero detail rows into maps from dimension
 * number to member. isExitMixturePeriod then decides whether one period granularity covers every
 * row, and queryBalanceByType runs either once or once per granularity through getAllIbCollection.
 * The final-data methods build one CompareDataPojo per detail row, and isDimMemberSame matches a
 * returned balance against such a row. The remaining methods check function and data permissions
 * for the current user and group request rows that share the same dimension members.
 */
package kd.epm.eb.service.openapi.adjust.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BudgetAdjustCheckUtils;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.service.openapi.adjust.dto.AdjustBillDetailRequestDto;
import kd.epm.eb.service.openapi.adjust.dto.BaseDataDto;
import kd.epm.eb.service.openapi.adjust.dto.CustomDimDto;

/**
 * @Description 功能简述 调整单操作帮助类
 */
public class AdjustBillUtil {

    /**
     * 生成聚合页面的实体标识
     *
     * @param modelId 模型id
     * @param billType 单据类型(1为调整单)
     * @return String
     */
    public static String getPageEntityName(Long modelId, int billType){
        // Two choices combine into four entity names. The model's report type picks the eb or bgm
        // prefix, and billType picks adjustbill for 1 or adjpstbill for every other value, so a
        // BGM model with billType 2 gives bgm_adjpstbill.
        String entityName = "";
        // isEb is true only for the EB report type, so BGM and every other report type take the
        // bgm branch.
        if(AdjustBillUtil.isEb(modelId)){
            if(billType == 1){
                entityName = "eb_adjustbill";
            }else{
                entityName = "eb_adjpstbill";
            }
        }else{
            if(billType == 1){
                entityName = "bgm_adjustbill";
            }else{
                entityName = "bgm_adjpstbill";
            }
        }
        return entityName;
    }

    /**
     * 根据模型id获取所有仅模型下的自定义维度
     * @param modelId Long 模型标识
     * @return 自定义维度
     */
    public static Map<String, Dimension> getCustomDimsByModel(Long modelId){
        Map<String, Dimension> customDimMap = new HashMap<>(16);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        // Only non-system dimensions of this model are read, and they are sorted by dseq, so the
        // key numbering below follows that sort order.
        qfBuilder.add("issysdimension", "=", "0");
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "number,name,id,shortnumber", qfBuilder.toArray(), "dseq");
        // Keys run customdim1, customdim2 and so on in query order; for three dimensions with dseq
        // 5, 2 and 9, the one with dseq 2 becomes customdim1. These keys double as field names on
        // the detail entries, which the EB final-data and dim-list methods read with
        // getDynamicObject.
        int seq = 1;
        for(DynamicObject customDim : dims){
            String id = customDim.getString("id");
            String number = customDim.getString("number");
            String shortNum = customDim.getString("shortnumber");
            String name = customDim.getString("name");

            // The Dimension is built fresh from the query row rather than taken from the model
            // cache, and it carries only id, number, name and short number.
            Dimension dimension = new Dimension();
            dimension.setId(Long.parseLong(id));
            dimension.setNumber(number);
            dimension.setName(name);
            dimension.setShortNumber(shortNum);

            // seq increases only when a dimension is put, so the numbering has no gaps.
            customDimMap.put("customdim" + (seq++), dimension);
        }
        return customDimMap;
    }

    /**
     * 根据业务模型获取自定义维度
     * @param modelId 模型id
     * @param bizModelId 业务模型id
     * @return Map<String, Dimension>
     */
    public static Map<String, Dimension> getCustomDimsByBizModel(Long modelId, Long bizModelId){
        Map<String, Dimension> customDimMap = new HashMap<>(16);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // 获取所有自定义维度
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                customDimList.add(dimension);
            }
        }
        // Numbering follows the order of the cache list, so the keys run customdim1 to customdimN
        // with no gaps even when preset dimensions sit between custom ones.
        int seq = 1;
        for(Dimension dimension : customDimList){
            customDimMap.put("customdim" + (seq++), dimension);
        }
        return  customDimMap;
    }

    /**
     * 根据数据集取自定义维度值
     * @param modelId Long 模型标识
     * @param datasetId Long 数据集id
     * @param customDimMap Map<String, Dimension> 主单自定义维度值
     * @return 自定义维度值 Map<customdimN, Dimension>
     */
    public static Map<String, Dimension> getCustomDimsByDataset(Long modelId, Long datasetId, Map<String, Dimension> customDimMap) {
        Map<String, Dimension> rowCustomDimMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The dataset's own dimension list decides which custom dimensions a detail row actually
        // has.
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(datasetId);
        List<Dimension> customDimList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                customDimList.add(dimension);
            }
        }
        // Each custom dimension of the dataset is matched by id against the bill-level map, so the
        // row keeps the same customdimN key and therefore the same detail field name. Bill
        // dimensions absent from the dataset are left out, and a dataset dimension missing from
        // customDimMap gets no entry. Example: a bill map {customdim1: A, customdim2: B} and a
        // dataset holding only B give {customdim2: B}.
        for (Dimension dimension : customDimList) {
            Long dimensionId = dimension.getId();
            for (Map.Entry<String, Dimension> entry : customDimMap.entrySet()) {
                String dimKey = entry.getKey();
                Dimension customDim = entry.getValue();
                Long id = customDim.getId();
                // Every Dimension in customDimMap must have a non-null id here; break stops at the
                // first match.
                if (id.equals(dimensionId)) {
                    rowCustomDimMap.put(dimKey, customDim);
                    break;
                }
            }
        }
        return rowCustomDimMap;
    }

    /**
     * 判断是否是EB模型
     *
     * @param modelId Long
     * @return boolean
     */
    public static boolean isEb(Long modelId) {
        // The report type of the cached model object is compared with the EB enum index, with the
        // constant as the receiver, so a null report type yields false.
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    /**
     * 判断是否是Bgm模型
     *
     * @param modelId Long
     * @return boolean
     */
    public static boolean isBgm(Long modelId) {
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        // Both the BGM and BGMD report types count, so checkPermission routes either of them to
        // the bgm app.
        return ApplicationTypeEnum.BGM.getIndex().equals(reportType) || ApplicationTypeEnum.BGMD.getIndex().equals(reportType);
    }

    /**
     * EB查询机构维度指标余额信息
     *
     * @param adjustBill      调整单单据
     * @param adjustValueMap  每一行调整值映射
     * @param submitValueMap  每一行提交值映射
     * @return 机构维度指标余额信息
     */
    public static Collection<IBudgetBalance> queryEbBalance(DynamicObject adjustBill, Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap) {
        long modelId = adjustBill.getLong("model.id");

        Collection<String> types = new ArrayList<>(16);
        List<Map<String, String>> dimList = new ArrayList<>(16);
        // The first batch of maps uses each custom dimension's own number as its member
        // (isTotalCustomDim true). When the model has custom dimensions, a second batch with each
        // row's actual custom members is appended, so every non-zero row can appear twice in
        // dimList.
        dimList.addAll(AdjustBillUtil.getEbDimList(adjustBill, true));
        // EB models pass bizModelId 0L here and throughout the balance query.
        if (BudgetAdjustCheckUtils.checkCustomDimExist( modelId, 0L)) {
            dimList.addAll(AdjustBillUtil.getEbDimList(adjustBill, false));
        }
        // types starts empty. isExitMixturePeriod adds the single control type when all rows share
        // one period granularity; otherwise types stays empty and getAllIbCollection splits the
        // rows by granularity and adds one type per group.
        boolean exitMixturePeriod = isExitMixturePeriod(dimList, types);
        if (!exitMixturePeriod) {
            return getAllIbCollection(modelId, 0L, dimList, types, adjustValueMap, submitValueMap);
        }

        // One query covers every row, using the one control type just added to types.
        return queryBalanceByType(modelId, 0L, dimList, types, adjustValueMap, submitValueMap);

    }

    /**
     * 查询业务指标余额信息
     *
     * @param adjustBill    调整单单据
     * @param adjustValueMap  每一行调整值映射
     * @param submitValueMap  每一行提交值映射
     * @return 业务指标余额信息
     */
    public static Collection<IBudgetBalance> queryBgmBalance(DynamicObject adjustBill, Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap) {
        long modelId = adjustBill.getLong("model.id");
        long bizModelId = adjustBill.getLong("bizmodel.id");

        Collection<String> types = new ArrayList<>(16);
        List<Map<String, String>> dimList = new ArrayList<>(16);
        // Same two-batch build as queryEbBalance, but custom dimensions are resolved per business
        // model and per row dataset, and the existence check uses the real bizModelId.
        dimList.addAll(AdjustBillUtil.getBgmDimList(adjustBill, true));

        if (BudgetAdjustCheckUtils.checkCustomDimExist(modelId, bizModelId)) {
            dimList.addAll(AdjustBillUtil.getBgmDimList(adjustBill, false));
        }
        boolean exitMixturePeriod = isExitMixturePeriod(dimList, types);
        if (!exitMixturePeriod) {
            return getAllIbCollection(modelId, bizModelId, dimList, types, adjustValueMap, submitValueMap);
        }
        return queryBalanceByType(modelId, bizModelId, dimList, types, adjustValueMap, submitValueMap);
    }

    /**
     * 是否存在混合月
     *
     * @param dimList 维度组合信息
     * @param types   混合月控制类型
     * @return boolean
     */
    public static boolean isExitMixturePeriod(List<Map<String, String>> dimList, Collection<String> types) {
        // i, j and z count quarter, half-year and month period members across all maps. Period
        // values are tested by prefix (Q_, HF_, M_) and BudgetPeriod values by containment (.Q,
        // .HF, .M), in that order, so the first match wins.
        int i = 0, j = 0, z = 0;
        for (Map<String, String> map : dimList) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                if ("Period".equals(entry.getKey())) {
                    String value = entry.getValue();
                    if (value.startsWith("Q_")) {
                        i++;
                    } else if (value.startsWith("HF_")) {
                        j++;
                    } else if (value.startsWith("M_")) {
                        z++;
                    }
                }
                if ("BudgetPeriod".equals(entry.getKey())) {
                    String value = entry.getValue();
                    if (value.indexOf(".Q") >= 0) {
                        i++;
                    } else if (value.indexOf(".HF") >= 0) {
                        j++;
                    } else if (value.indexOf(".M") >= 0) {
                        z++;
                    }
                }
            }
        }
        // The method adds one type and returns true only when exactly one counter is non-zero.
        // Example: periods Q_1 and Q_2 give i=2 and add QUARTER. Q_1 together with M_03 gives i=1
        // and z=1, so it returns false and leaves types unchanged. Rows with no recognised period
        // also return false.
        if (i != 0 && j == 0 && z == 0) {
            types.add(BgControlSettingTypeEnum.QUARTER.getNumber());
        } else if (i == 0 && j != 0 && z == 0) {
            types.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
        } else if (i == 0 && j == 0 && z != 0) {
            types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        } else {
            return false;
        }
        return true;
    }

    /**
     * 获取所有余额数据
     *
     * @param modelId  模型标识
     * @param bizModelId 业务模型标识
     * @param dimList  维度组合
     * @param types    控制类型
     * @return 余额数据
     */
    private static Collection<IBudgetBalance> getAllIbCollection(Long modelId, Long bizModelId, List<Map<String, String>> dimList,
                                                                 Collection<String> types,Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap) {
        // Rows are grouped into quarter, half-year and month lists, and each non-empty list is
        // queried on its own with its matching control type; the results are concatenated in that
        // order.
        Collection<IBudgetBalance> cl = new ArrayList<>(16);
        List<Map<String, String>> qlist = new ArrayList<>(16);
        List<Map<String, String>> hlist = new ArrayList<>(16);
        List<Map<String, String>> mlist = new ArrayList<>(16);
        for (int k = 0; k < dimList.size(); k++) {
            for (String key : dimList.get(k).keySet()) {
                // The half-year test here looks for HF_ and .HF prefixes, as isExitMixturePeriod
                // does. A row that matches no pattern lands in none of the three lists and is not
                // queried.
                boolean isQ = ("Period".equals(key) && dimList.get(k).get(key).startsWith("Q_")) || ("BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(".Q"));
                boolean isHF = ("Period".equals(key) && dimList.get(k).get(key).startsWith("HF_")) || ("BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(".HF"));
                boolean isM = ("Period".equals(key) && dimList.get(k).get(key).startsWith("M_")) || ("BudgetPeriod".equals(key) && dimList.get(k).get(key).contains(".M"));
                // Quarter is tested before half-year and month, so a BudgetPeriod value that
                // contains both .Q and .M goes to the quarter list.
                if (isQ) {
                    qlist.add(dimList.get(k));
                } else if (isHF) {
                    hlist.add(dimList.get(k));
                } else if (isM) {
                    mlist.add(dimList.get(k));
                }
            }
        }
        // types is the caller's collection and is reused. One type is added before each query and
        // cleared after it, so each call sees exactly one control type and the collection ends as
        // empty as it came in.
        if (qlist.size() != 0) {
            types.add(BgControlSettingTypeEnum.QUARTER.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceByType(modelId, bizModelId, qlist, types, adjustValueMap, submitValueMap);
            cl.addAll(budgetBalances);
            types.clear();
        }
        if (hlist.size() != 0) {
            types.add(BgControlSettingTypeEnum.HALFYEAR.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceByType(modelId, bizModelId, hlist, types,adjustValueMap, submitValueMap);
            cl.addAll(budgetBalances);
            types.clear();
        }
        if (mlist.size() != 0) {
            types.add(BgControlSettingTypeEnum.MONTH.getNumber());
            Collection<IBudgetBalance> budgetBalances = queryBalanceByType(modelId, bizModelId, mlist, types, adjustValueMap, submitValueMap);
            cl.addAll(budgetBalances);
            types.clear();
        }
        return cl;
    }

    /**
     * 调用余额查询接口
     *
     * @param modelId  模型标识
     * @param bizModelId 业务模型id
     * @param dimList  维度组合信息
     * @param types    控制类型
     * @return 预算余额信息
     */
    private static Collection<IBudgetBalance> queryBalanceByType(Long modelId, Long bizModelId, List<Map<String, String>> dimList, Collection<String> types,
                                                                 Map<String, BigDecimal> adjustValueMap, Map<String, BigDecimal> submitValueMap) {
        // A new caller is created for each query, and the true flag and both value maps are passed
        // straight through. Any exception is rethrown as a KDBizException that carries only the
        // original message.
        BgControlCallerImpl bgControlCaller = new BgControlCallerImpl();
        try {
            return bgControlCaller.queryBalance(modelId, dimList, types, true, bizModelId,adjustValueMap, submitValueMap);
        }catch (Exception ex){
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 根据调整单获取EB前端页面期间和机构维下的最终值
     *
     * @param adjustBill 调整单
     * @return 期间和机构维下的最终值
     */
    public static List<CompareDataPojo> getFinalDataByPeriodAndOrg(DynamicObject adjustBill) {
        long modelId = adjustBill.getLong("model.id");
        // Custom dimensions are taken from the whole model, so every detail row is read through
        // the same customdimN fields.
        Map<String, Dimension> customDimMap = AdjustBillUtil.getCustomDimsByModel(modelId);

        String dataTypeNumber = adjustBill.getString("datatype.number");
        String yearNumber = adjustBill.getString("year.number");
        String versionNumber = adjustBill.getString("version.number");
        String currencyNumber = adjustBill.getString("currency.number");
        String billNumber = adjustBill.getString("billno");
        List<CompareDataPojo> compareDataPojoList = new ArrayList<>(16);
        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        // Unlike getEbDimList, rows with zero adjustdata are kept, so the list holds one entry per
        // detail row, and the row index i is stored in each pojo.
        for (int i = 0; i < adjustBillDetails.size(); i++) {
            DynamicObject billDetail = adjustBillDetails.get(i);
            String periodNumber = billDetail.getString("period.number");
            String periodName = billDetail.getString("period.name");
            String entityNumber = billDetail.getString("entity.number");
            String accountNumber = billDetail.getString("account.number");
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            BigDecimal finalData = billDetail.getBigDecimal("finaldata");
            BigDecimal submitValue = billDetail.getBigDecimal("submitvalue");
            BigDecimal limitbalance = billDetail.getBigDecimal("limitbalance");
            // Convert.toBool is given true as its fallback for the beyond flag.
            boolean isbeyond = Convert.toBool(billDetail.get("beyond"), true);
            CompareDataPojo com = new CompareDataPojo(periodName, finalData, adjustData, limitbalance, isbeyond, entityNumber, accountNumber, i);
            // The constructor receives the period name, while setPreiod stores the period number;
            // isDimMemberSame compares against the number.
            com.setPreiod(periodNumber);
            com.setCurrencyNumber(currencyNumber);
            com.setYearNumber(yearNumber);
            com.setVersionNumber(versionNumber);
            com.setDatatypeNumber(dataTypeNumber);
            com.setModel(modelId);
            com.setBillNumber(billNumber);
            com.setSubmitValue(submitValue);
            Map<String, String> customDimMemberMap = new HashMap<>(16);
            for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                String customDimKey = customDimEntry.getKey();
                Dimension customDimension = customDimEntry.getValue();
                DynamicObject customDim = billDetail.getDynamicObject(customDimKey);
                // Custom fields left empty on the row are skipped, so the map holds dimension
                // number to member number only for filled dimensions, and isDimMemberSame treats
                // the absent ones as matching.
                if(customDim != null){
                    customDimMemberMap.put(customDimension.getNumber(), customDim.getString("number"));
                }
            }
            com.setCustomdimMemberMap(customDimMemberMap);
            compareDataPojoList.add(com);
        }
        return compareDataPojoList;
    }

    /**
     * 根据调整单获取BGM前端页面期间和机构维下的最终值
     *
     * @param adjustBill 调整单
     * @return 期间和机构维下的最终值
     */
    public static List<CompareDataPojo> getBgmFinalDataByPeriodAndOrg(DynamicObject adjustBill) {
        long modelId = adjustBill.getLong("model.id");
        long bizModelId = adjustBill.getLong("bizmodel.id");
        Map<String, Dimension> customDimMap = AdjustBillUtil.getCustomDimsByBizModel(modelId, bizModelId);

        String dataTypeNumber = adjustBill.getString("datatype.number");
        String changeTypeNumber = adjustBill.getString("changetype.number");
        String versionNumber = adjustBill.getString("version.number");
        String currencyNumber = adjustBill.getString("currency.number");
        String billNumber = adjustBill.getString("billno");

        String formtype = adjustBill.getString("billtype");
        // An empty bill type falls back to 1 before the internal-company setting is read.
        if (StringUtils.isEmpty(formtype)) {
            formtype = "1";
        }
        boolean isShowIC = ControlParamsSettingUtil.isAdjustInternalCompany(modelId,formtype);

        // The model cache is fetched once and reused for each row's dataset lookup.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        List<CompareDataPojo> compareDataPojoList = new ArrayList<>(16);
        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        for (int i = 0; i < adjustBillDetails.size(); i++) {
            DynamicObject billDetail = adjustBillDetails.get(i);
            // BGM rows use budgetperiod instead of period and add metric; year is not set, which
            // matches the BGM branch of isDimMemberSame, where year is not compared.
            String periodNumber = billDetail.getString("budgetperiod.number");
            String periodName = billDetail.getString("budgetperiod.name");
            String entityNumber = billDetail.getString("entity.number");
            String accountNumber = billDetail.getString("account.number");
            String metricNumber = billDetail.getString("metric.number");
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            BigDecimal finalData = billDetail.getBigDecimal("finaldata");
            BigDecimal submitValue = billDetail.getBigDecimal("submitvalue");
            BigDecimal limitbalance = billDetail.getBigDecimal("limitbalance");
            boolean isbeyond = Convert.toBool(billDetail.get("beyond"), true);
            CompareDataPojo com = new CompareDataPojo(periodName, finalData, adjustData, limitbalance, isbeyond, entityNumber, accountNumber, i);
            com.setPreiod(periodNumber);
            com.setCurrencyNumber(currencyNumber);
            com.setVersionNumber(versionNumber);
            com.setDatatypeNumber(dataTypeNumber);
            com.setChangetypeNumber(changeTypeNumber);
            com.setMetricNumber(metricNumber);
            com.setModel(modelId);
            com.setBizmodel(bizModelId);
            com.setBillNumber(billNumber);
            com.setSubmitValue(submitValue);
            Long accountId = billDetail.getLong("account.id");

            // The row's dataset follows from its account. It decides both whether an internal
            // company is recorded and which custom dimensions apply to the row.
            Long datasetId = AdjustHelper.getDatasetId(accountId);
            // The internal company number is set only when the setting is on and the dataset has
            // an InternalCompany dimension; otherwise it stays unset and isDimMemberSame skips the
            // internal-company comparison.
            if (isShowIC && modelCacheHelper.getDimensionList(datasetId).stream().anyMatch(d->d.getNumber().equals(SysDimensionEnum.InternalCompany.getNumber()))) {
                com.setInternalCompanyNumber(billDetail.getString("internalcompany.number"));
            }
            // Only custom dimensions present in the row's dataset are read, still keyed by the
            // bill-level customdimN names.
            Map<String, Dimension> rowCustomDimMap = getCustomDimsByDataset(modelId, datasetId, customDimMap);
            Map<String, String> customDimMemberMap = new HashMap<>(16);
            for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                String customDimKey = customDimEntry.getKey();
                Dimension customDimension = customDimEntry.getValue();
                DynamicObject customDim = billDetail.getDynamicObject(customDimKey);
                if(customDim != null){
                    customDimMemberMap.put(customDimension.getNumber(), customDim.getString("number"));
                }
            }
            com.setCustomdimMemberMap(customDimMemberMap);
            compareDataPojoList.add(com);
        }
        return compareDataPojoList;
    }

    /**
     * 根据EB调整单获取查余额维度组合
     *
     * @param adjustBill 调整单
     * @param isTotalCustomDim 是否总余额
     * @return 维度组合
     */
    public static List<Map<String, String>> getEbDimList(DynamicObject adjustBill, boolean isTotalCustomDim) {
        long modelId = adjustBill.getLong("model.id");

        Map<String, Dimension> customDimMap = AdjustBillUtil.getCustomDimsByModel(modelId);

        String yearNumber = adjustBill.getString("year.number");
        String dataTypeNumber = adjustBill.getString("datatype.number");
        String changeTypeNumber = adjustBill.getString("changetype.number");
        String versionNumber = adjustBill.getString("version.number");
        String currencyNumber = adjustBill.getString("currency.number");
        String billNumber = adjustBill.getString("billno");
        String formType = adjustBill.getString("billtype");
        // The audit-trail member depends only on the model and bill type, so it is computed once
        // and shared by every row.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId,formType,ModelUtil.isEbOrBgModel(modelId));

        List<Map<String, String>> dimList = new ArrayList<>(16);
        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        for (int i = 0; i < adjustBillDetails.size(); i++) {
            DynamicObject billDetail = adjustBillDetails.get(i);
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            // Rows whose adjustment is zero are skipped, so no balance is queried for them and
            // dimList can be shorter than the detail entries.
            if (adjustData.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            String periodNumber = billDetail.getString("period.number");
            String entryNumber = billDetail.getString("entity.number");
            String accountNumber = billDetail.getString("account.number");

            // Each map is keyed by dimension number. The preset members below are followed by
            // custom members and a billNumber entry.
            Map<String, String> dimMap = new HashMap<>(16);
            // 预置维度
            dimMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
            dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
            dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
            dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
            dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
            dimMap.put(SysDimensionEnum.Period.getNumber(), periodNumber);
            dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
            dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
            // 自定义维度
            for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                String dimKey = customDimEntry.getKey();
                Dimension customDimension = customDimEntry.getValue();
                // In the total batch, the dimension's own number stands in as the member, so it is
                // written even when the row has no member. The detail batch writes the row's
                // member and omits dimensions that the row leaves empty.
                if (isTotalCustomDim) {
                    dimMap.put(customDimension.getNumber(), customDimension.getNumber());
                } else {
                    DynamicObject customDimObj = billDetail.getDynamicObject(dimKey);
                    if (customDimObj != null) {
                        dimMap.put(customDimension.getNumber(), customDimObj.getString("number"));
                    }
                }
            }

            // billNumber is not a dimension but travels in every map next to the members.
            dimMap.put("billNumber", billNumber);
            dimList.add(dimMap);
        }
        return dimList;
    }

    /**
     * 根据BGM调整单获取查余额维度组合
     *
     * @param adjustBill 调整单
     * @param isTotalCustomDim 是否总余额
     * @return 维度组合
     */
    public static List<Map<String, String>> getBgmDimList(DynamicObject adjustBill, boolean isTotalCustomDim) {
        long modelId = adjustBill.getLong("model.id");
        long bizModelId = adjustBill.getLong("bizmodel.id");
        Map<String, Dimension> customDimMap = AdjustBillUtil.getCustomDimsByBizModel(modelId, bizModelId);
        String dataTypeNumber = adjustBill.getString("datatype.number");
        String changeTypeNumber = adjustBill.getString("changetype.number");
        String versionNumber = adjustBill.getString("version.number");
        String currencyNumber = adjustBill.getString("currency.number");
        String billNumber = adjustBill.getString("billno");
        String formType = adjustBill.getString("billtype");
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(modelId,formType,ModelUtil.isEbOrBgModel(modelId));

        List<Map<String, String>> dimList = new ArrayList<>(16);
        DynamicObjectCollection adjustBillDetails = adjustBill.getDynamicObjectCollection("adjdetailentity");
        for (int i = 0; i < adjustBillDetails.size(); i++) {
            DynamicObject billDetail = adjustBillDetails.get(i);
            BigDecimal adjustData = billDetail.getBigDecimal("adjustdata");
            if (adjustData.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // Differs from getEbDimList in using BudgetPeriod and Metric without Year, and in
            // limiting custom dimensions to those of the row's dataset.
            String periodNumber = billDetail.getString("budgetperiod.number");
            String entryNumber = billDetail.getString("entity.number");
            String accountNumber = billDetail.getString("account.number");
            String metricNumber = billDetail.getString("metric.number");

            Map<String, String> dimMap = new HashMap<>(16);
            // 预置维度
            dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
            dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
            dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
            dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
            dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
            dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
            dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
            dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
            dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);

            // Custom dimensions are resolved per row from the account's dataset, so two rows with
            // different accounts can carry different custom dimension sets.
            Long accountId = billDetail.getLong("account.id");
            Long datasetId = AdjustHelper.getDatasetId(accountId);

            Map<String, Dimension> rowCustomDimMap = getCustomDimsByDataset(modelId, datasetId, customDimMap);
            // 自定义维度
            for (Map.Entry<String, Dimension> customDimEntry : rowCustomDimMap.entrySet()) {
                String dimKey = customDimEntry.getKey();
                Dimension customDimension = customDimEntry.getValue();
                if (isTotalCustomDim) {
                    dimMap.put(customDimension.getNumber(), customDimension.getNumber());
                } else {
                    DynamicObject customDimObj = billDetail.getDynamicObject(dimKey);
                    if (customDimObj != null) {
                        dimMap.put(customDimension.getNumber(), customDimObj.getString("number"));
                    }
                }
            }

            dimMap.put("billNumber", billNumber);
            dimList.add(dimMap);
        }
        return dimList;
    }

    /**
     * 维度组合的维度成员和每一行的维度信息是否一样
     *
     * @param budgetBalance 预算余额
     * @param compareData 返回的调整后每一行数据
     * @return 比较结果
     */
    public static boolean isDimMemberSame(IBudgetBalance budgetBalance, CompareDataPojo compareData){
        // isFixDimSame is set by one of the two branches; isCustomDimSame starts true and is
        // cleared only by a custom-member mismatch.
        boolean isFixDimSame = false;
        boolean isCustomDimSame = true;

        // Each getter is called with true and its number is read directly, so these members must
        // be present on the balance.
        String version = budgetBalance.getVersion(true).getNumber();
        String currency= budgetBalance.getCurrency(true).getNumber();
        String account = budgetBalance.getAccount(true).getNumber();
        String orgUnit = budgetBalance.getOrgUnit(true).getNumber();
        // The branch follows the balance's business model, not the row.
        boolean isEb = budgetBalance.getBizModel().isEBByModel();
        if(isEb){
            String year = budgetBalance.getYear(true).getNumber();
            String period = budgetBalance.getPeriod(true).getNumber();
            // EB compares account, entity, period, version, year and currency; data type, change
            // type and audit trail are not compared.
            isFixDimSame = account.equals(compareData.getAccountNumber())
                    && orgUnit.equals(compareData.getOrgnumber())
                    && period.equals(compareData.getPreiod())
                    && version.equals(compareData.getVersionNumber())
                    && year.equals(compareData.getYearNumber())
                    && currency.equals(compareData.getCurrencyNumber());
        }else{
            String metric = budgetBalance.getMember(true, SysDimensionEnum.Metric.getNumber()).getNumber();
            String period = budgetBalance.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber();
            isFixDimSame = account.equals(compareData.getAccountNumber())
                    && orgUnit.equals(compareData.getOrgnumber())
                    && metric.equals(compareData.getMetricNumber())
                    && period.equals(compareData.getPreiod())
                    && version.equals(compareData.getVersionNumber())
                    && currency.equals(compareData.getCurrencyNumber());
            // Internal company is compared only when the row recorded one, and in that case a
            // balance without an internal-company member fails the match.
            if(isFixDimSame && compareData.getInternalCompanyNumber()!=null){
                Member icMember = budgetBalance.getMember(true, SysDimensionEnum.InternalCompany.getNumber());
                isFixDimSame = isFixDimSame && icMember!=null && icMember.getNumber().equals(compareData.getInternalCompanyNumber());
            }
        }

        Map<String, String> customDimMap = compareData.getCustomdimMemberMap();
        // With no custom members on the row, the result rests on the fixed dimensions alone.
        if(customDimMap == null || customDimMap.size() <=0){
            return isFixDimSame && isCustomDimSame;
        }

        // A custom dimension that the balance lacks, or holds with an empty number, is skipped,
        // and an empty member on the row also counts as a match; only two non-empty, different
        // numbers clear the flag. Example: a row {CD1: A} fails against balance member B and
        // passes against a balance without CD1.
        for(Map.Entry<String, String> customDimEntry : customDimMap.entrySet()){
            String dimNumber = customDimEntry.getKey();
            String customDimMemNum = customDimEntry.getValue();
            Member member = budgetBalance.getMember(true, dimNumber);
            if(member == null || !StringUtils.isNotEmpty(member.getNumber())){
                continue;
            }
            if(StringUtils.isNotEmpty(customDimMemNum) && !member.getNumber().equals(customDimMemNum)){
                isCustomDimSame = false;
                break;
            }
        }
        return isFixDimSame && isCustomDimSame;
    }

    /**
     * 功能权限校验
     *
     * @param modelId 模型id
     * @param entityNum 实体id
     * @param permItemId 页面按钮标识
     */
    public static void checkPermission(Long modelId, String entityNum, String permItemId) {
        // The app id is eb unless the model's report type is BGM or BGMD, in which case it is bgm.
        // The current user's item permission is then checked for that app, entity and item.
        String appId = "eb";
        if (isBgm(modelId)) {
            appId = "bgm";
        }
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        int resultCode = FunPermissionHelper.checkItemPermission(UserUtils.getUserId(), modelId, app.getAppId(), entityNum, permItemId);
        // 0 表示无权限
        if (resultCode == 0) {
            // Any non-zero result code lets the method return without throwing.
            throw new KDBizException(ResManager.loadKDString("当前用户没有操作的权限。", "CubeExportApi_0", "epm-eb-common"));
        }
    }

    /**
     * 检查数据权限
     */
    public static void checkDataPerm(Long modelId, String billType, Long applierId) {
        // The checks run in order and the first one that passes returns: model manager, then the
        // applier being the current user, then the model parameter that allows operating other
        // users' bills. The exception is thrown only when all three fail.
        boolean isModelManage = MemberPermHelper.isModelManager(modelId);
        if (isModelManage) {
            return;
        }
        // applierId is the receiver of equals, so it must not be null.
        if(applierId.equals(UserUtils.getUserId())){
            return;
        }
        boolean isAllow = isAllowOperateOtherBills(modelId, billType);
        if(isAllow){
            return;
        }
        throw new KDBizException(ResManager.loadKDString("不能操作非本人创建的单据。", "AdjustBillOperate_10", "epm-eb-formplugin"));
    }

    /**
     * 检查审核数据权限
     */
    public static void checkAuditPerm(Long modelId, String billType) {
        // Unlike checkDataPerm, there is no own-bill shortcut: a non-manager may audit only when
        // the model parameter for this bill type allows operating other users' bills.
        boolean isModelManage = MemberPermHelper.isModelManager(modelId);
        if (isModelManage) {
            return;
        }
        boolean isAllow = isAllowOperateOtherBills(modelId, billType);
        if(isAllow){
            return;
        }
        throw new KDBizException(ResManager.loadKDString("非体系管理员，不能审核单据。", "AdjustBillOperate_12", "epm-eb-formplugin"));
    }

    /**
     * 是否允许操作别人的单据
     */
    private static boolean isAllowOperateOtherBills(Long modelId, String billType){
        // A billType equal to the adjust enum number reads BG083; any other value, null included,
        // reads BG084, because the enum number is the equals receiver.
        ParamEnum paramEnum = (EbAdjBillTypeEnum.adjust.getNumber().equals(billType))? ParamEnum.BG083 : ParamEnum.BG084;
        return ParamQueryServiceHelper.getBoolean(modelId, paramEnum);
    }

    /**
     * 检查审核人
     */
    public static void checkUnAuditPerm(Long modelId, Long auditorId) {
        // A model manager always passes; any other user must be the recorded auditor.
        boolean isModelManage = MemberPermHelper.isModelManager(modelId);
        if (isModelManage) {
            return;
        }
        if(UserUtils.getUserId().equals(auditorId)){
            return;
        }
        throw new KDBizException(ResManager.loadKDString("不能操作非本人审核的单据。", "AdjustBillOperate_11", "epm-eb-formplugin"));
    }

    /**
     * 获取行维度成员相同的行
     * @param detailList 调整单的明细数据
     * @return Map<String, Set<Integer>> 维度组合: 成员一样的行数列表
     */
    public static Map<String, Set<Integer>> getSameDimRowMap(List<AdjustBillDetailRequestDto> detailList) {
        // One StringBuilder is reused for all rows and reset with setLength(0) after each key is
        // stored.
        StringBuilder rowDimMembers = new StringBuilder();
        Map<String, Set<Integer>> sameDimRowMap = new HashMap<>(detailList.size());
        for(int i=0; i < detailList.size(); i++){
            AdjustBillDetailRequestDto billDetail = detailList.get(i);
            BaseDataDto periodObj = billDetail.getBudgetPeriod();
            BaseDataDto entityObj = billDetail.getEntity();
            BaseDataDto accountObj = billDetail.getAccount();
            BaseDataDto metricObj = billDetail.getMetric();

            // Budget period, entity, account and metric must be present on every request row,
            // because their numbers are read without null checks.
            String periodNumber = periodObj.getNumber();
            String entityNumber = entityObj.getNumber();
            String accountNumber = accountObj.getNumber();
            String metricNumber = metricObj.getNumber();
            // The key joins dimension@member pairs with !!. For period P1, entity E1, account A1
            // and metric M1, the key holds the BudgetPeriod number@P1, then the Entity number@E1,
            // the Account number@A1 and the Metric number@M1, each pair separated by !!.
            rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(periodNumber).append("!!")
                    .append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber).append("!!")
                    .append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("!!")
                    .append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);
            // The internal company is appended as a bare member number, or as ICNone when absent,
            // so rows without one group together under ICNone.
            String icNumber = (billDetail.getInternalcompany() == null) ? "ICNone" : billDetail.getInternalcompany().getNumber();
            rowDimMembers.append("!!").append(icNumber);

            List<CustomDimDto> customDimList = billDetail.getCustomDimList();
            // Custom dimensions are appended in list order, so the same members given in a
            // different order produce different keys and are not grouped.
            for(CustomDimDto customDim : customDimList){
                String dimNumber = customDim.getDimNumber();
                String memberNumber = customDim.getMemberNumber();
                rowDimMembers.append("!!").append(dimNumber).append("@").append(memberNumber);
            }
            // Row indexes are zero-based positions in detailList; rows 0 and 3 with identical keys
            // end up in one set {0, 3}. A set with more than one index means those rows repeat the
            // same member combination.
            Set<Integer> rows = sameDimRowMap.computeIfAbsent(rowDimMembers.toString(), v -> new HashSet<>(16));
            rows.add(i);
            rowDimMembers.setLength(0);
        }

        return sameDimRowMap;
    }
}

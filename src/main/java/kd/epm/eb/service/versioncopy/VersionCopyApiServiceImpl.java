/*
 * Exposes budget version copying as an API: validate a request, start the copy in the background,
 * and let callers poll its progress. copyExecuteV1 and copyExecute validate the request first: the
 * two versions, then either the dimension conditions and variation members or the plain entity,
 * period and data type lists, then the audit-trail members. beginCopy turns the request into a
 * VersionCopySchemeExecuteEntity, refuses to run when the scoped data is locked, and queues the
 * copy on a static thread pool. It then returns the new record id at once. The queued task walks
 * each dataset, splits it by metric groups and then into pages of one paging dimension, and copies
 * each page. After each step it saves a running percentage into the eb_versioncopyrecord row,
 * which getVersionExecuteProgress reads back.
 */
package kd.epm.eb.service.versioncopy;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.versioncopy.VersionCopySchemeExecuteEntity;
import kd.epm.eb.business.versioncopy.VersionCopyService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SchemeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.versionCopy.VersionCopyUtils;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.openapi.entity.EBApiResult;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.versioncopy.VersionCopyApiUtils;
import kd.epm.eb.olap.service.AlgoCalcUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VersionCopyApiServiceImpl implements VersionCopyApiService {
    private static final Log log = LogFactory.getLog(VersionCopyApiServiceImpl.class);
    /**
     * 执行复制进度百分比map <执行记录id,进度百分比>
     */
    private Map<Long,Double> processMap = new HashMap<Long, Double>(16);

    /**
     * Shared by every instance of this service. It starts with one core thread and queues further
     * submissions in an unbounded LinkedBlockingQueue, so a copy request waits there until a pool
     * thread is free.
     */
    private static ExecutorService es = new EBThreadPoolExecutor(1, 2, 5L, TimeUnit.MINUTES,
            new LinkedBlockingQueue<>());

    /**
     * Static flag that execute reloads from the OPEN_COPY_LOG parameter on each run. copyData
     * passes it on to VersionCopyService.copyData.
     */
    private static boolean openLog = false;

    private static final List<String> DEFAULT_FILTER_DIM = Arrays.asList(SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.Metric.getNumber());

    @Override
    public ApiResult getVersionExecuteProgressV1(Map<String, Object> params) {
        // Map-based entry point. A missing modelNumber or recordId defaults to an empty string, so
        // it falls into the emptiness checks of getVersionExecuteProgress and gets a failure
        // result rather than a lookup.
        return getVersionExecuteProgress((String) params.getOrDefault("modelNumber", ""), (String) params.getOrDefault("recordId", ""));
    }

    @Override
    public ApiResult getVersionExecuteProgress(String modelNumber, String recordId) {
        // Reads the status and message that saveExecuteLog writes during a copy. On success it
        // returns a map with msg, status and, for finished or executing records, progress. The
        // record is looked up by both model and id, so an id that belongs to another model reports
        // no record.
        log.info("getVersionExecuteProgress params-> model{} , recordId:{}", modelNumber, recordId);
        if (StringUtils.isEmpty(modelNumber)) {
            return EBApiResult.fail(ResManager.loadKDString("传入的体系编码为空,请检查。", "VersionCopyApiServiceImpl_0", "epm-eb-mservice"));
        }
        if (StringUtils.isEmpty(recordId)) {
            return EBApiResult.fail(ResManager.loadKDString("传入的记录id为空,请检查", "VersionCopyApiServiceImpl_10", "epm-eb-mservice"));
        }
        BizModel model = CommonUtils.getModel(modelNumber);
        Long modelId = model.getId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("id", "=", IDUtils.toLong(recordId)));
        // Only status and msg are loaded. beginCopy returns the record id before the queued task
        // has saved the row, so a poll made before the task starts gets the "no record" failure
        // below.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("eb_versioncopyrecord",
                "status,msg", qFilter.toArray());
        if (record == null) {
            return EBApiResult.fail(ResManager.loadKDString("暂无相关记录。", "VersionCopyApiServiceImpl_11", "epm-eb-mservice"));
        }
        String status = record.getString("status");
        Map<String, Object> resultMap = new HashMap<>(3);

        // The success name stays the message for any status that none of the branches below
        // matches.
        String message = CopyDataEnum.SUCCESS.getName();
        // progress is put into the result only for SUCCESS, which is fixed at 100, and for
        // EXECUTING with a percentage message. FAILED and CANCEL results carry only msg and
        // status, with msg taken from the record.
        Integer progress = 0;
        if (CopyDataEnum.SUCCESS.getIndex().equals(status)) {
            progress = 100;
            resultMap.put("progress", progress);
        } else if (CopyDataEnum.FAILED.getIndex().equals(status)) {
            message = record.getString("msg");
        } else if (CopyDataEnum.CANCEL.getIndex().equals(status)) {
            message = record.getString("msg");
        } else if (CopyDataEnum.EXECUTING.getIndex().equals(status)) {
            message = CopyDataEnum.EXECUTING.getName();
            String msg = record.getString("msg");
            // While a copy runs, saveExecuteLog stores text such as "37.50%". Stripping the sign
            // gives "37.50", which parses to 37.5, and intValue truncates that to 37. Text that
            // does not parse is logged and progress stays 0, but the key is still returned.
            if (msg.endsWith("%")) {
                String s = msg.replaceAll("%", "");
                try {
                    Double aDouble = Double.valueOf(s);
                    progress = aDouble.intValue();
                } catch (Exception e) {
                    log.error("数据转换错误：",e);
                }
                resultMap.put("progress", progress);
            }
        }
        resultMap.put("msg", message);
        resultMap.put("status", status);
        return EBApiResult.success(resultMap);
    }

    @Override
    public ApiResult copyExecuteV1(Map<String, Object> params) {
        // Rejects a null or empty map first. Then it binds the map to
        // VersionCopyExecuteRequestEntry by round-tripping it through JSON, so map keys must match
        // the entry's property names. copyExecute then runs the full validation on the bound
        // entry.
        log.info("copyExecuteParams:{}", params);
        // check
        ApiResult apiResult = checkReqeustEntry(params);
        if (apiResult != null) {
            return apiResult;
        }
        VersionCopyExecuteRequestEntry requestEntry = JSON.parseObject(JSON.toJSONString(params), VersionCopyExecuteRequestEntry.class);
        return copyExecute(requestEntry);
    }

    @Override
    public ApiResult copyExecute(VersionCopyExecuteRequestEntry requestEntry) {
        log.info("copyExecuteParams:{}", requestEntry);
        // check
        ApiResult apiResult = checkReqeustEntry(requestEntry);
        if (apiResult != null) {
            return apiResult;
        }
        return beginCopy(requestEntry);
    }

    @NotNull
    private ApiResult beginCopy(VersionCopyExecuteRequestEntry requestEntry) {
        Object viewsionCopyObj = null;
        // The build helpers throw KDBizException when a version, trail, condition or variation
        // member number cannot be resolved. That message becomes a plain failure result here.
        try {
            viewsionCopyObj = createViewsionCopyObj(requestEntry);
        } catch (KDBizException e) {
            // 参数异常提示
            return ApiResult.fail(e.getMessage());
        }
        // createViewsionCopyObj returns either a failure ApiResult, when the business model is
        // missing, or the execution entity, hence the Object return type and this type test.
        if (viewsionCopyObj instanceof  ApiResult) {
            // 复制时参数翻译错误
            return (ApiResult)viewsionCopyObj;
        }
        VersionCopySchemeExecuteEntity executeEntity = (VersionCopySchemeExecuteEntity)viewsionCopyObj;


        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(executeEntity.getModelId());

        // Gathers each dataset's dimension members for the scheme, using flags that differ from
        // those in execute, and asks VersionCopyService whether any of them is locked. A locked
        // scope ends the request before any record is saved.
        boolean locked = VersionCopyService.checkDimemsionLock(executeEntity, VersionCopyApiUtils.getDatasetDimAndMem(modelCache, executeEntity, false,
                false, null));
        if (locked) {
            log.info("维度已锁定，不允许复制");
            ApiResult fail = ApiResult.fail(
                    ResManager.loadKDString("方案范围内数据已被锁定，不允许进行复制。", "VersionCopyExecutePlugin_26", "epm-eb-formplugin"));

            return fail;
        }

        DynamicObject recordDyn = BusinessDataServiceHelper.newDynamicObject("eb_versioncopyrecord");
        // The id is generated here, before submission, so it can be returned to the caller while
        // the row itself is first written by the queued task.
        recordDyn.set("id", DBServiceHelper.genGlobalLongId());
        //执行复制
        log.info("接收执行请求");
        // The task's first save passes id 0L, which makes saveExecuteLog fill the record from the
        // scheme before marking it EXECUTING at "0%". Any exception from execute marks the record
        // FAILED with the exception message. The stack trace then goes to the newest
        // eb_copyrecord_entity detail row of this record, which doExecute creates through
        // saveExecuteLogDetail for each page.
        es.submit(()->{
            try {
                log.info("开始执行");
                saveExecuteLog("0%", CopyDataEnum.EXECUTING.getIndex(), 0L, executeEntity, true,
                        recordDyn, requestEntry);
                execute(executeEntity, requestEntry , recordDyn);
            } catch (Exception e) {
                log.error("版本复制执行失败:",e);
                saveExecuteLog(
                        ResManager.loadResFormat("版本复制执行失败：%1。", "VersionCopyExecutePlugin_18",
                                "epm-eb-formplugin",e.getMessage()),
                        CopyDataEnum.FAILED.getIndex(), recordDyn.getLong("id"), executeEntity, true,
                        recordDyn, requestEntry);

                // Sorted by createdate descending and limited to one row, so only the latest
                // detail row, normally the page being copied when the failure happened, gets the
                // trace.
                DynamicObject[] load = BusinessDataServiceHelper.load(
                        "eb_copyrecord_entity", "id,failmsg",
                        new QFilter[]{new QFilter("recordid", "=", recordDyn.getLong("id"))},
                        " createdate desc", 1);

                if(load!=null && load.length>0){

                    String stackTraceStr = CommonServiceHelper.getStackTraceStr(e);
                    // Caps the stored trace. A 2500-character trace is cut to its first 1997
                    // characters, while one of 2000 characters or fewer is stored whole.
                    if(stackTraceStr.length()>2000){
                        load[0].set("failmsg",stackTraceStr.substring(0,1997));
                    }else{
                        load[0].set("failmsg",stackTraceStr);
                    }

                    SaveServiceHelper.save(load);

                }
            }
        });
        log.info("提交执行请求成功");
        Map<String,Object> result = new HashMap<>(16);
        // The id is returned as a string, which is the form getVersionExecuteProgress expects for
        // recordId.
        result.put("recordId",recordDyn.getString("id"));
        ApiResult success = ApiResult.success(result);
        success.setMessage(ResManager.loadKDString("版本复制执行提交成功。", "VersionCopyApiServiceImpl_12", "epm-eb-mservice"));
        return success;
    }

    /**
     * Copies the model's datasets one by one. Each finished or skipped part is added to a running
     * percentage that is saved as the record message, and the record is marked SUCCESS at the end.
     * Exceptions propagate to the task in beginCopy. A model with no datasets has nothing to copy
     * and is marked SUCCESS at once.
     */
    protected void execute(VersionCopySchemeExecuteEntity versionCopyEntity,
                           VersionCopyExecuteRequestEntry requestEntry,
                           DynamicObject recordDyn) {
        log.info("版本复制开始");
        long start = System.currentTimeMillis();
        long modelId = versionCopyEntity.getModelId();
        // The cache is fetched by model id. It is used to resolve entity members and passed down
        // to metric splitting and page planning.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(versionCopyEntity.getModelId());
        Long[] datasetIds = DatasetServiceHelper.queryDatasetIds(modelId);
        if (datasetIds.length == 0) {
            saveExecuteLog(ResManager.loadKDString("版本复制成功。", "VersionCopyExecutePlugin_8", "epm-eb-formplugin"),
                    CopyDataEnum.SUCCESS.getIndex(), recordDyn.getLong("id"), versionCopyEntity, true, recordDyn, requestEntry);
            return;
        }
        // Each dataset gets an equal share of the 100 percent. With 4 datasets each share is 25.0,
        // and skipped datasets still add their share so the total reaches 100.
        Double percentOfDataset = 100.00 / datasetIds.length;
        openLog = BgParamUtils.loadBooleanParam("OPEN_COPY_LOG");
        // Keyed by dataset id. Each value maps a condition type, such as NORMAL, to dimension
        // numbers and their member sets, and these feed the account check, the entity override and
        // the filters.
        Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>>  datasetDimAndMem = VersionCopyApiUtils.getDatasetDimAndMem(modelCache,
                versionCopyEntity, true,false, null);
        int done = 0;
        log.info("共" + datasetIds.length + "个数据集--");


        Double percent = processMap.computeIfAbsent(recordDyn.getLong("id"), k->0.0);

        // Reads a field default from the eb_executeversioncopy metadata and falls back to true.
        // When it is off, the empty set means buildMetricMap is given no metric numbers that have
        // aggregation.
        Boolean openfilteragg = (Boolean)CommonUtils.getMetaDataFieldDefaultValue("eb_executeversioncopy","openfilteragg",()->true);

        log.info("openfilteragg:{}", openfilteragg);
        Set<String> metricNumbersHasAgg = openfilteragg ? MetricUtils.getMetricNumberHasAgg(modelId) :new HashSet<>(16);

        OlapConnection connection = null;
        try {
            for (int i = 0; i < datasetIds.length; i++) {
                Long datasetId = datasetIds[i];
                done++;
                log.info("开始复制第" + done + "个数据集----datasetid" + datasetId);
                // The dataset is loaded again on each pass so it can be saved in the detail log
                // and used to open the OLAP connection.
                Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));
                //自定义操作日志记录
                saveExecuteLog(ConvertUtils.formatDouble(percent, 2) + "%",
                        CopyDataEnum.EXECUTING.getIndex(), recordDyn.getLong("id"), versionCopyEntity, true,
                        recordDyn, requestEntry);
                //版本复制关联业务模型，才需要取值
                Long busModelId = null;
                // Only the first business model id of the scheme is compared. A dataset whose
                // business model differs is skipped, but its share is still added and saved so the
                // progress text keeps moving.
                if(CollectionUtils.isNotEmpty(versionCopyEntity.getBusinessModelId())){
                    busModelId = versionCopyEntity.getBusinessModelId().get(0);
                    // 获取当前数据集下的任意一个维度的业务模型id 判断是否需要跳过当前数据集复制
                    Long tarBusModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
                    if(!busModelId.equals(tarBusModelId)){
                        // 不在同一个业务下，跳过复制
                        percent = percent + percentOfDataset;
                        saveExecuteLog(ConvertUtils.formatDouble(percent, 2) + "%",
                                CopyDataEnum.EXECUTING.getIndex(), recordDyn.getLong("id"), versionCopyEntity, true,
                                recordDyn, requestEntry);
                        continue;
                    }
                }
                Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap = datasetDimAndMem.get(datasetId);
                // A dataset without account members is skipped. Its share is added but not saved
                // here, so the next save includes it.
                if(VersionCopyApiUtils.checkDataSetAccountIsNull(allMap)){
                    // 当前数据集账户为空时 跳过
                    log.info("account is null " + datasetId);
                    percent = percent + percentOfDataset;
                    continue;
                } else {
                    Map<String, Set<Member>> memberMap = allMap.get(CopyConditionTypeEnum.NORMAL);
                    // With neither conditionMap nor variation info, the legacy request form is in
                    // use. The NORMAL entity members are replaced by exactly the requested entity
                    // numbers, resolved in any view, so no parent members are added. Numbers that
                    // do not resolve are left out here; buildV1Request would already have rejected
                    // them.
                    if ((requestEntry.getConditionMap() == null || requestEntry.getConditionMap().isEmpty()) && (requestEntry.getVariationInfoMap() == null || requestEntry.getVariationInfoMap().isEmpty())) {
                        // 旧数据复制方式 组织是精准组织 不构造父节点
                        Set<Member> entity = new HashSet<>(16);
                        for (String entityNumber : requestEntry.getEntityNumbers()) {
                            Member memberByAnyView = modelCache.getMemberByAnyView(SysDimensionEnum.Entity.getNumber(),
                                    entityNumber);
                            if (memberByAnyView != null) {
                                entity.add(memberByAnyView);
                            }
                        }
                        // This writes into the map held by datasetDimAndMem, so later steps for
                        // this dataset see the exact entity set.
                        memberMap.put(SysDimensionEnum.Entity.getNumber(), entity);
                    }
                    //构建业务度量MAP
                    Map<String, Set<Member>> metricMap = VersionCopyService.buildMetricMap(modelCache, metricNumbersHasAgg, memberMap);

                    // the previous dataset's connection is done with
                    if (connection != null) {
                        connection.close();
                    }
                    // Each dataset needs its own connection because it is opened for that
                    // dataset's cube. The previous one is closed first and the last one in the
                    // finally block below.
                    connection = ShrekOlapServiceHelper.getConnection(modelCache.getModelobj(), dataset);
                    //拆解业务度量进行复制
                    percent = handleCopyByMetric(versionCopyEntity, requestEntry, recordDyn, modelCache, percentOfDataset, percent,connection, dataset, allMap, memberMap, metricMap);
                }
            }

        } finally {
            // Runs on success and on failure, so the last dataset's connection is closed even when
            // an exception goes on to beginCopy.
            if(connection != null){
                connection.close();
            }
        }
        //版本复制
        saveExecuteLog(
                ResManager.loadKDString("版本复制成功。", "VersionCopyExecutePlugin_8", "epm-eb-formplugin"),
                CopyDataEnum.SUCCESS.getIndex(), recordDyn.getLong("id"), versionCopyEntity, true,
                recordDyn, requestEntry);
        log.info("版本复制成功 耗时：{}", (System.currentTimeMillis() - start));
    }

    /**
     * Divides the dataset's share among the metric groups and returns the updated percentage. With
     * no groups, the whole share goes to a single doExecute call with no metric list. For example,
     * a share of 25.0 and two groups gives 12.5 to each. The "noAgg" group is copied with the full
     * member map. Every other group is copied with only leaf members in each dimension except
     * AuditTrail.
     */
    private Double handleCopyByMetric(VersionCopySchemeExecuteEntity versionCopyEntity, VersionCopyExecuteRequestEntry requestEntry, DynamicObject recordDyn, IModelCacheHelper modelCache, Double percentOfDataset, Double percent, OlapConnection connection, Dataset dataset, Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, Map<String, Set<Member>> memberMap, Map<String, Set<Member>> metricMap ) {
        if (metricMap.isEmpty()) {
            percent = doExecute(versionCopyEntity, requestEntry, recordDyn, modelCache, percent, dataset, memberMap, percentOfDataset, null, allMap, connection);
        } else {
            double metricpercent = percentOfDataset / metricMap.size();
            for(Map.Entry<String, Set<Member>> map : metricMap.entrySet()){
                if ("noAgg".equals(map.getKey())) {
                    log.info("noAgg");
                    percent = doExecute(versionCopyEntity, requestEntry, recordDyn, modelCache, percent, dataset, memberMap, metricpercent, map.getValue(), allMap, connection);
                } else {
                    log.info("haAgg");
                    Map<String, Set<Member>> tempMap = new HashMap<>(memberMap.size());
                    boolean isEmptyMember = false;
                    for (Map.Entry<String, Set<Member>> dimMemberMap : memberMap.entrySet()) {
                        if (dimMemberMap.getKey().equals(SysDimensionEnum.AuditTrail.getNumber())) {
                            tempMap.put(dimMemberMap.getKey(), dimMemberMap.getValue());
                        } else {
                            // If any dimension other than AuditTrail has no leaf members, the
                            // whole group is skipped and only its share is added to the
                            // percentage.
                            Set<Member> collect = dimMemberMap.getValue().stream().filter(x -> x.isLeaf()).collect(Collectors.toSet());
                            if (CollectionUtils.isEmpty(collect)) {
                                // 过滤后为明细为空 跳过
                                isEmptyMember = true;
                                break;
                            }
                            tempMap.put(dimMemberMap.getKey(), collect);
                        }
                    }

                    if (isEmptyMember) {
                        percent = percent + metricpercent;
                    } else {
                        percent = doExecute(versionCopyEntity, requestEntry, recordDyn, modelCache, percent, dataset, tempMap, metricpercent, map.getValue(), allMap, connection);
                    }

                }
            }
        }
        return percent;
    }

    /**
     * Copies one metric group, or the whole dataset when metricList is null, in pages. It builds
     * the filter map, lets VersionCopyUtils choose a paging dimension and count its distinct
     * members, then groups those members by the configured data count. For each page it writes a
     * detail log, copies the data and saves the new percentage. For example, a share of 12.5 split
     * into 5 pages adds 2.5 after each page.
     */
    private Double doExecute(VersionCopySchemeExecuteEntity versionCopyEntity, VersionCopyExecuteRequestEntry requestEntry, DynamicObject recordDyn, IModelCacheHelper modelCache, Double percent, Dataset dataset, Map<String, Set<Member>> memberMap, Double percentOfDataset, Set<Member> metricList, Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, @NotNull OlapConnection connection) {
        String cubeNumber = AlgoCalcUtils.getCubeNumber(dataset.getId());
        // 过滤条件 分页条件
        Map<String,Set<String>> filterMap = Maps.newHashMapWithExpectedSize(memberMap.size() + 2);
        VersionCopyService.buildFilterMap(memberMap,metricList,allMap,filterMap);
        Pair<String, List<Pair<String, Long>>> pageDimInfo = VersionCopyUtils.getPageDimInfo(filterMap, cubeNumber, modelCache);
        String pageDim = pageDimInfo.getLeft();
        Long dataCnt = VersionCopyUtils.getConfigDataCnt();

        List<Pair<String, Long>> distinctCountList = pageDimInfo.getRight();
        // No distinct members on the paging dimension means nothing to copy. The whole share is
        // added and saved, and the method returns without copying.
        if (distinctCountList.isEmpty()) {
            // 当前数据集 第一个分页维度数据为空时 复制成功
            // 无需处理
            percent = percent + percentOfDataset;
            saveExecuteLog(ConvertUtils.formatDouble(percent, 2) + "%",
                    CopyDataEnum.EXECUTING.getIndex(), recordDyn.getLong("id"), versionCopyEntity, true,
                    recordDyn, requestEntry);
            return percent;
        }

        // 执行复制
        List<List<String>> pageList = VersionCopyUtils.getDistinctPageList(distinctCountList, dataCnt);
        Double subPercent = percentOfDataset / pageList.size();
        for (List<String> subList : pageList) {
            // 记录当前复制范围
            VersionCopyService.saveExecuteLogDetail(recordDyn.getLong("id"),
                    versionCopyEntity.getBusinessModelId().get(0), dataset, pageDim, subList,memberMap,log,versionCopyEntity.getModelId());
            copyData(versionCopyEntity, pageDim, subList, memberMap, metricList, allMap, connection);
            percent = percent + subPercent;
            saveExecuteLog(ConvertUtils.formatDouble(percent, 2) + "%",
                    CopyDataEnum.EXECUTING.getIndex(), recordDyn.getLong("id"), versionCopyEntity, true,
                    recordDyn, requestEntry);
        }
        return percent;
    }

    private void copyData(VersionCopySchemeExecuteEntity versionCopyEntity, String pageDim, List<String> pageMembers, Map<String, Set<Member>> memberMap, Set<Member> metricList, Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, @NotNull OlapConnection connection) {
        // Delegates to VersionCopyService with the openLog flag that execute loaded for this run.
        VersionCopyService.copyData(versionCopyEntity, pageDim, pageMembers, memberMap, metricList, allMap, connection, openLog);
    }

    /**
     * Writes status and message to the copy record and saves it. The call with id 0 is the task's
     * first save: buildExecuteLog fills the record from the scheme first. Every call then sets the
     * fixed scheme number and name text, the business model ids, the DATA_VALIDATION scheme type
     * and, when the flag is set, lasttime as a heartbeat. Every caller in this class passes true.
     * A save exception is logged and rethrown, so a failed progress save also ends execute.
     */
    private void saveExecuteLog(String msg, String status, long id,
                                VersionCopySchemeExecuteEntity versionCopyEntity, boolean isUpdateLastTime,
                                DynamicObject record, VersionCopyExecuteRequestEntry requestEntry) {


        log.info("message:{} :Thread name :{}",msg,Thread. currentThread(). getName());


        // Only the first save in the beginCopy task passes 0. Later calls pass the generated
        // record id, so the record is built from the scheme just once.
        if(id==0){
            VersionCopyService.buildExecuteLog(versionCopyEntity,record,null);
        }
        record.set("status",status);
        record.set("msg", msg);
        //设置schemenum
        record.set("schemenum", ResManager.loadKDString("数据生效api执行", "VersionCopyApiServiceImpl_13", "epm-eb-mservice"));
        record.set("schemename",ResManager.loadKDString("数据生效api执行", "VersionCopyApiServiceImpl_13", "epm-eb-mservice"));
        //设置业务模型
        record.set("businessmodel", versionCopyEntity.getBusinessModelId());
        record.set("schemetype", SchemeTypeEnum.DATA_VALIDATION.getValue());

        if(isUpdateLastTime){
            record.set("lasttime",TimeServiceHelper.now());
        }

        try {
            DynamicObject[] objects = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{record});
        } catch (Exception e) {
            log.error("更新心跳时间失败", e);
            throw e;
        }
    }

    /**
     * Checks run in order: model number, business model number, versions, then either the
     * condition and variation checks or the legacy list checks, and last the audit-trail members.
     * The first failure is returned; null means every check passed.
     */
    protected ApiResult checkReqeustEntry(VersionCopyExecuteRequestEntry requestEntry) {
        // 检查参数
        if (StringUtils.isEmpty(requestEntry.getModelNumber())) {
            return EBApiResult.fail(ResManager.loadKDString("传入的体系编码为空,请检查。", "VersionCopyApiServiceImpl_0", "epm-eb-mservice"));
        }
        if (StringUtils.isEmpty(requestEntry.getBusinessModelNumber())) {
            return EBApiResult.fail(ResManager.loadKDString("传入的业务模型编码为空,请检查。", "VersionCopyApiServiceImpl_1", "epm-eb-mservice"));
        }
        ApiResult checkVersionResult = checkVersion(requestEntry);
       if (checkVersionResult != null) {
           return checkVersionResult;
       }

        Map<String, List<Map<String, String>>> conditionMap = requestEntry.getConditionMap();
        Map<String, Map<String, Map<String, String>>> variationInfoMap = requestEntry.getVariationInfoMap();

        // A non-empty conditionMap or variationInfoMap selects the V3 checks. Only when both are
        // absent or empty are the legacy entity, period and data type lists required.
        if (!((conditionMap == null || conditionMap.isEmpty()) && (variationInfoMap == null || variationInfoMap.isEmpty()))) {
            ApiResult conditionResult = checkEntityEntityAndPriodAndDataTypeV3(conditionMap, variationInfoMap, requestEntry.getModelNumber(), requestEntry.getBusinessModelNumber());
            if (conditionResult != null) {
                return conditionResult;
            }
        } else {
            ApiResult entityResult = checkEntityAndProidAndDataType(requestEntry);
            if (entityResult != null) {
                return entityResult;
            }
        }

        ApiResult trialResult = checkTrialMember(requestEntry);
        if (trialResult != null) {
            return trialResult;
        }
        return null;
    }

    @Nullable
    private ApiResult checkEntityEntityAndPriodAndDataTypeV3(Map<String, List<Map<String, String>>> conditionMap, Map<String, Map<String, Map<String, String>>> variationInfoMap, String modelNumber, String businessModelNumber) {
        List<String> checkDim = Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(),
                SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.DataType.getNumber());

        if ((variationInfoMap == null || variationInfoMap.isEmpty()) && (conditionMap != null && !conditionMap.isEmpty())) {
            List<Map<String, String>> dataTypeList = conditionMap.get(SysDimensionEnum.DataType.getNumber());
            if (CollectionUtils.isEmpty(dataTypeList)) {
                return EBApiResult.fail(ResManager.loadKDString("传入的数据类型编码为空,请检查。", "VersionCopyApiServiceImpl_4", "epm-eb-mservice"));
            }
            List<Map<String, String>> periodList = conditionMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            if (CollectionUtils.isEmpty(periodList)) {
                return EBApiResult.fail(ResManager.loadKDString("传入的预期期间编码为空,请检查。", "VersionCopyApiServiceImpl_6", "epm-eb-mservice"));
            }
            List<Map<String, String>> entityList = conditionMap.get(SysDimensionEnum.Entity.getNumber());
            if (CollectionUtils.isEmpty(entityList)) {
                return EBApiResult.fail(ResManager.loadKDString("传入的组织编码为空,请检查。", "VersionCopyApiServiceImpl_5", "epm-eb-mservice"));
            }
        } else if ((conditionMap == null || conditionMap.isEmpty()) && (variationInfoMap != null && !variationInfoMap.isEmpty())) {
            Map<String, Map<String, String>> tarMap = variationInfoMap.get(CopyConditionTypeEnum.TAR.getCode());
            Map<String, Map<String, String>> srcMap = variationInfoMap.get(CopyConditionTypeEnum.SRC.getCode());
            if (tarMap == null || srcMap == null) {
                return EBApiResult.fail(ResManager.loadKDString("传入的差异信息为空,请检查。", "VersionCopyApiServiceImpl_20", "epm-eb-mservice"));
            }
            // 组织 期间 数据类型必填
            if (checkDimNull(tarMap, srcMap, SysDimensionEnum.Entity)) {
                return EBApiResult.fail(ResManager.loadKDString("传入的组织编码为空,请检查。", "VersionCopyApiServiceImpl_5", "epm-eb-mservice"));
            }
            if (checkDimNull(tarMap, srcMap, SysDimensionEnum.BudgetPeriod)) {
                return EBApiResult.fail(ResManager.loadKDString("传入的预期期间编码为空,请检查。", "VersionCopyApiServiceImpl_6", "epm-eb-mservice"));
            }
            if (checkDimNull(tarMap, srcMap, SysDimensionEnum.DataType)) {
                return EBApiResult.fail(ResManager.loadKDString("传入的数据类型编码为空,请检查。", "VersionCopyApiServiceImpl_4", "epm-eb-mservice"));
            }
            ApiResult apiResult = checkViriation(modelNumber, businessModelNumber, tarMap, srcMap);
            if (apiResult != null) {
                return apiResult;
            }
        } else if (!((variationInfoMap == null || variationInfoMap.isEmpty()) || (conditionMap == null || conditionMap.isEmpty()))) {
            Set<String> dimSet = new HashSet<>(16);
            Set<String> keySet = conditionMap.keySet();
            //判断 组织 期间 数据类型是否有差异信息
            Set<String> allDim = new HashSet<>(16);
            // Together with the target variation keys added below, this union must contain all
            // three required dimensions. For example, conditions for Entity and BudgetPeriod plus
            // a DataType variation pass, while conditions for Entity alone with a DataType
            // variation fail.
            if (CollectionUtils.isNotEmpty(keySet)) {
                allDim.addAll(keySet);
            }

            Map<String, Map<String, String>> tarMap = variationInfoMap.get(CopyConditionTypeEnum.TAR.getCode());
            Map<String, Map<String, String>> srcMap = variationInfoMap.get(CopyConditionTypeEnum.SRC.getCode());
            if (tarMap == null || srcMap == null) {
                return EBApiResult.fail(ResManager.loadKDString("传入的差异信息为空,请检查。", "VersionCopyApiServiceImpl_20", "epm-eb-mservice"));
            }
            Set<String> viriationKeySet = new HashSet<>(16);
            if (tarMap != null && srcMap != null) {
                viriationKeySet = tarMap.keySet();
                if (CollectionUtils.isNotEmpty(viriationKeySet)) {
                    dimSet.addAll(viriationKeySet);
                    allDim.addAll(viriationKeySet);
                }
            }

            if (!allDim.containsAll(checkDim)) {
                return EBApiResult.fail(ResManager.loadKDString("期间，组织，数据类型为必传条件，请检查。", "VersionCopyApiServiceImpl_24", "epm-eb-mservice"));
            }

            //条件信息和差异信息不能包含相同维度
            if (CollectionUtils.isNotEmpty(dimSet) && CollectionUtils.isNotEmpty(keySet)) {
                // A dimension cannot be both filtered and varied. For example, Entity in both
                // conditionMap and the TAR map is rejected.
                if (!Collections.disjoint(dimSet, keySet)) {
                    return EBApiResult.fail(ResManager.loadKDString("过滤信息和差异信息不能有相同的维度，请检查。", "VersionCopyApiServiceImpl_25", "epm-eb-mservice"));
                }
            }
            ApiResult apiResult = checkViriation(modelNumber, businessModelNumber, tarMap, srcMap);
            if (apiResult != null) {
                return apiResult;
            }

            // Required dimensions present as conditions must have at least one member entry. Keys
            // for other dimensions are not checked here.
            for (Map.Entry<String, List<Map<String, String>>> entry : conditionMap.entrySet()) {
                List<Map<String, String>> value = entry.getValue();

                if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                    if (CollectionUtils.isEmpty(value)) {
                        return EBApiResult.fail(ResManager.loadKDString("传入的组织编码为空,请检查。", "VersionCopyApiServiceImpl_5", "epm-eb-mservice"));
                    }
                }
                if (SysDimensionEnum.DataType.getNumber().equals(entry.getKey())) {
                    if (CollectionUtils.isEmpty(value)) {
                        return EBApiResult.fail(ResManager.loadKDString("传入的数据类型编码为空,请检查。", "VersionCopyApiServiceImpl_4", "epm-eb-mservice"));
                    }
                }

                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(entry.getKey())) {
                    if (CollectionUtils.isEmpty(value)) {
                        return EBApiResult.fail(ResManager.loadKDString("传入的预期期间编码为空,请检查。", "VersionCopyApiServiceImpl_6", "epm-eb-mservice"));
                    }
                }
            }

            // Only target keys are walked here, but checkViriation has already required the source
            // keys to match them. Each required dimension that is varied must have a non-empty
            // entry on both sides.
            for (String key : viriationKeySet) {
                if (key.equals(SysDimensionEnum.Entity.getNumber())) {
                    if (checkDimNull(tarMap, srcMap, SysDimensionEnum.Entity)) {
                        return EBApiResult.fail(ResManager.loadKDString("传入的组织编码为空,请检查。", "VersionCopyApiServiceImpl_5", "epm-eb-mservice"));
                    }
                } else if (key.equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    if (checkDimNull(tarMap, srcMap, SysDimensionEnum.BudgetPeriod)) {
                        return EBApiResult.fail(ResManager.loadKDString("传入的预期期间编码为空,请检查。", "VersionCopyApiServiceImpl_6", "epm-eb-mservice"));
                    }
                } else if (key.equals(SysDimensionEnum.DataType.getNumber())) {
                    if (checkDimNull(tarMap, srcMap, SysDimensionEnum.DataType)) {
                        return EBApiResult.fail(ResManager.loadKDString("传入的数据类型编码为空,请检查。", "VersionCopyApiServiceImpl_4", "epm-eb-mservice"));
                    }
                }
            }


        }

        return null;
    }

    protected boolean checkDimNull(Map<String, Map<String, String>> tarMap, Map<String, Map<String, String>> srcMap,
                                   SysDimensionEnum dataType) {
        String number = dataType.getNumber();
        Map<String, String> tarValueMap = tarMap.get(number);
        Map<String, String> srcValueMap = srcMap.get(number);
        if (tarValueMap == null || tarValueMap.isEmpty() || srcValueMap == null || srcValueMap.isEmpty()) {
            return true;
        }
        return false;
    }

    @Nullable
    protected ApiResult checkViriation(String modelNumber, String businessModelNumber, Map<String, Map<String, String>> tarMap, Map<String, Map<String, String>> srcMap) {
        if (tarMap.containsKey(SysDimensionEnum.Metric.getNumber()) || srcMap.containsKey(SysDimensionEnum.Metric.getNumber())) {
            return EBApiResult.fail(ResManager.loadKDString("度量不能作为差异成员。", "VersionCopyApiServiceImpl_9", "epm-eb-mservice"));
        }

        Set<String> tarKeySet = tarMap.keySet();
        Set<String> srcKeySet = srcMap.keySet();
        if (tarKeySet.size() != srcKeySet.size() || !tarKeySet.containsAll(srcKeySet)) {
            return EBApiResult.fail(ResManager.loadKDString("源差异维度和目标差异维度不一致,请检查。", "VersionCopyApiServiceImpl_21", "epm-eb-mservice"));
        }
        BizModel model = CommonUtils.getModel(modelNumber);
        Long modelId = model.getId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=", businessModelNumber));
        DynamicObject businessModel = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id",
                qFilter.toArray());
        if (businessModel == null) {
            return EBApiResult.fail(ResManager.loadKDString("未查询到相应的业务模型，请检查。", "VersionCopyApiServiceImpl_8", "epm-eb-mservice"));
        }

        for (String key : tarKeySet) {
            Map<String, String> srcMember = srcMap.get(key);
            Map<String, String> tarMember = tarMap.get(key);
            String srcNumber = srcMember.get("number");
            String tarNumber = tarMember.get("number");
            String tarViewId = tarMember.get("viewId");
            if (StringUtils.isEmpty(srcNumber) || StringUtils.isEmpty(tarNumber)) {
                return EBApiResult.fail(ResManager.loadKDString("传入的差异信息为空,请检查。", "VersionCopyApiServiceImpl_20", "epm-eb-mservice"));
            }
            //目标成员不等于源成员
            if (srcMember.equals(tarMember)) {
                return EBApiResult.fail(ResManager.loadKDString("源差异成员和目标差异成员不能相同,请检查。", "VersionCopyApiServiceImpl_22", "epm-eb-mservice"));
            }

            // Only the target member is resolved here, in its given view. The source member is not
            // looked up here.
            Member memberByAnyView = modelCache.getMember(key, IDUtils.toLong(tarViewId), tarNumber);

            if (memberByAnyView == null) {
                return EBApiResult.fail(ResManager.loadResFormat("编码为%1的成员不存在。",
                        "VersionCopyApiServiceImpl_26", "epm-eb-mservice", tarNumber));
            }
            // 度量 数据类型 版本 币种 变动类型 不能为非明细成员
            if (key.equals(SysDimensionEnum.Metric.getNumber()) ||
                    key.equals(SysDimensionEnum.DataType.getNumber()) ||
                    key.equals(SysDimensionEnum.Version.getNumber()) ||
                    key.equals(SysDimensionEnum.Currency.getNumber()) ||
                    key.equals(SysDimensionEnum.ChangeType.getNumber())) {
                // For the data type, version, currency and change type dimensions the target
                // member must be a leaf.
                if (!memberByAnyView.isLeaf()) {
                    return EBApiResult.fail(ResManager.loadResFormat("目标差异维度%1不能为非明细,请检查。",
                            "VersionCopyApiServiceImpl_23", "epm-eb-mservice", key));
                }
            }
            // For a varied change type, collects all detail members under "ControlChanges" in
            // every change-type view linked to the business model. The target change type may not
            // be one of them.
            if(SysDimensionEnum.ChangeType.getNumber().equals(key)) {
                List<Long> changeTypeViewIds = new ArrayList<>(16);
                if (tarKeySet.contains(SysDimensionEnum.ChangeType.getNumber())) {
                    changeTypeViewIds = modelCache.getViewGroupViewsByBusModelAndDimNumber(businessModel.getLong("id"),
                            SysDimensionEnum.ChangeType.getNumber());
                }

                Set<String> numberSet = new HashSet<>(16);
                if (CollectionUtils.isNotEmpty(changeTypeViewIds)) {
                    for(Long viewId : changeTypeViewIds) {
                        List<Member> ebChanges = modelCache.getMember(SysDimensionEnum.ChangeType.getNumber(),
                                viewId, "ControlChanges",
                                RangeEnum.ALL_DETAIL.getIndex());
                        numberSet.addAll(ebChanges.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                    }
                }
                if(numberSet.contains(tarNumber)){
                    return EBApiResult.fail(ResManager.loadKDString("目标变动类型不能选择预算扣减下的成员，请检查。", "VersionCopyApiServiceImpl_28", "epm-eb-mservice", tarMember));
                }
            }

            // For each dataset of the business model that has account members, the source and
            // target accounts must both belong to it or both be absent from it. For example, a
            // target in a dataset's account set with the source outside it fails.
            if(SysDimensionEnum.Account.getNumber().equals(key)){
                // 增加科目限制
                List<Long> dataSetIdByBusModelIds = DatasetServiceHelper.getDataSetIdByBusModelIds(Collections.singleton(businessModel.getLong("id")));
                Dimension dimension = modelCache.getDimension(SysDimensionEnum.Account.getNumber());
                if(dimension!=null && CollectionUtils.isNotEmpty(dataSetIdByBusModelIds)){
                    for (Long dataSetIdByBusModelId : dataSetIdByBusModelIds) {
                        List<Member> allMembersByDataSetId = dimension.getAllMembersByDataSetId(dataSetIdByBusModelId);
                        if(CollectionUtils.isNotEmpty(allMembersByDataSetId)){
                            Set<String> collect = allMembersByDataSetId.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                            if(collect.contains(tarNumber) != collect.contains(srcNumber)){
                                return EBApiResult.fail(ResManager.loadKDString("科目成员作为差异信息时候必须是属于同个数据集。",
                                        "VersionCopyApiServiceImpl_27", "epm-eb-mservice", tarMember));
                            }
                        }
                    }
                }
            }

        }
        return null;
    }

    @Nullable
    private ApiResult checkEntityAndProidAndDataType(VersionCopyExecuteRequestEntry requestEntry) {

        if (requestEntry.getEntityNumbers() == null || requestEntry.getEntityNumbers().size() == 0) {
           return EBApiResult.fail(ResManager.loadKDString("传入的组织编码为空,请检查。", "VersionCopyApiServiceImpl_5", "epm-eb-mservice"));
        }
        if (requestEntry.getDatatypeNumbers() == null || requestEntry.getDatatypeNumbers().size() == 0) {
            return EBApiResult.fail(ResManager.loadKDString("传入的数据类型编码为空,请检查。", "VersionCopyApiServiceImpl_4", "epm-eb-mservice"));
        }
        if (requestEntry.getPriodNumbers() == null || requestEntry.getPriodNumbers().size() == 0) {
           return EBApiResult.fail(ResManager.loadKDString("传入的预期期间编码为空,请检查。", "VersionCopyApiServiceImpl_6", "epm-eb-mservice"));
        }


        return null;
    }

    @Nullable
    private ApiResult checkTrialMember(VersionCopyExecuteRequestEntry requestEntry) {
        if (CollectionUtils.isEmpty(requestEntry.getTarTrial()) && CollectionUtils.isEmpty(requestEntry.getSrcTrial())) {
            return null;
        }

        List<String> srcTrial = requestEntry.getSrcTrial();
       List<String> tarTrial = requestEntry.getTarTrial();
        if (CollectionUtils.isEmpty(srcTrial) || CollectionUtils.isEmpty(tarTrial) ||
                srcTrial.size() != tarTrial.size()) {
            return EBApiResult.fail(ResManager.loadKDString("源线索和目标线索数量需要一致。", "VersionCopyApiServiceImpl_15", "epm-eb-mservice"));
        }
        // BudgetOccupation is excluded as a target here, and getTrailLeafNode leaves it out when
        // all trails are used.
        if (tarTrial.contains("BudgetOccupation")) {
            return EBApiResult.fail(ResManager.loadKDString("目标线索不能包含在途占用预算。", "VersionCopyApiServiceImpl_19", "epm-eb-mservice"));
        }
        BizModel model = CommonUtils.getModel(requestEntry.getModelNumber());
        Long  modelId = model.getId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        if (tarTrial.size() == 1) {
            // 判断目标线索是否明细
            Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(),0L,tarTrial.get(0));
            if (member == null) {
                return  EBApiResult.fail(ResManager.loadResFormat("编码为%1的线索成员不存在。",
                        "VersionCopyApiServiceImpl_16", "epm-eb-mservice",tarTrial.get(0)));
            }
            if (!member.isLeaf()) {
                return  EBApiResult.fail(ResManager.loadKDString("目标线索需是明细成员。", "VersionCopyApiServiceImpl_17", "epm-eb-mservice"));
            }
        } else if (tarTrial.size() > 1) {
            // 目标线索需明细
            // 目标线索集合是否包含源线索集合
           if (!tarTrial.containsAll(srcTrial)) {
               return  EBApiResult.fail(ResManager.loadKDString("多个线索时候目标线索和源线索需要一致且都是明细。", "VersionCopyApiServiceImpl_18", "epm-eb-mservice"));
           }
           List<String> noLeafNumber = new ArrayList<>(16);
            for (String s : tarTrial) {
                Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(),0L,s);
                if (member == null) {
                    return  EBApiResult.fail(ResManager.loadResFormat("编码为%1的线索成员不存在。",
                            "VersionCopyApiServiceImpl_16", "epm-eb-mservice",s));
                }
                if (!member.isLeaf()) {
                    noLeafNumber.add(s);
                }
            }
            if (CollectionUtils.isNotEmpty (noLeafNumber)) {
                return  EBApiResult.fail(ResManager.loadKDString("目标线索需是明细成员。", "VersionCopyApiServiceImpl_17", "epm-eb-mservice"));
            }
        }
        return null;
    }

    @Nullable
    private ApiResult checkVersion(VersionCopyExecuteRequestEntry requestEntry) {
        String srcVersion = "";
        String tarVersion = "";
        // 获取版本信息
        Map<String, Map<String, Map<String, String>>> variationInfoMap = requestEntry.getVariationInfoMap();

        if (variationInfoMap != null && !variationInfoMap.isEmpty()) {
            Map<String, Map<String, String>> tarMap = variationInfoMap.get(CopyConditionTypeEnum.TAR.getCode());
            if (tarMap != null && !tarMap.isEmpty()) {
                Map<String, String> tarVersionMap = tarMap.get(SysDimensionEnum.Version.getNumber());
                if (tarVersionMap != null && !tarVersionMap.isEmpty()) {
                    tarVersion = tarVersionMap.get("number");
                }
            }
            Map<String, Map<String, String>> srcMap = variationInfoMap.get(CopyConditionTypeEnum.SRC.getCode());
            if (srcMap != null && !srcMap.isEmpty()) {
                Map<String, String> srcVersionMap = srcMap.get(SysDimensionEnum.Version.getNumber());
                if (srcVersionMap != null && !srcVersionMap.isEmpty()) {
                    srcVersion = srcVersionMap.get("number");
                }
            }
        }

        if (StringUtils.isEmpty(srcVersion)) {
            if (StringUtils.isEmpty(requestEntry.getSrcVersion())) {
                return EBApiResult.fail(ResManager.loadKDString("传入的源版本编码为空,请检查。", "VersionCopyApiServiceImpl_2", "epm-eb-mservice"));
            }
            srcVersion = requestEntry.getSrcVersion();
        }
        if (StringUtils.isEmpty(tarVersion)) {
            if (StringUtils.isEmpty(requestEntry.getTargetVersion())) {
                return EBApiResult.fail(ResManager.loadKDString("传入的目标版本编码为空,请检查。", "VersionCopyApiServiceImpl_3", "epm-eb-mservice"));
            }
            tarVersion = requestEntry.getTargetVersion();
        }

        if (srcVersion.equals(tarVersion)) {
            return EBApiResult.fail(ResManager.loadKDString("原版本和目标版本编码相同,请检查。", "VersionCopyApiServiceImpl_7", "epm-eb-mservice"));
        }
        return null;
    }


    private ApiResult checkReqeustEntry(Map<String, Object> params) {
        // Null or empty input fails here. The bound entry is validated fully afterwards in
        // copyExecute.
        if (params == null || params.size()  == 0) {
            return EBApiResult.fail(ResManager.loadKDString("参数为空,请检查。", "VersionCopyApiServiceImpl_14", "epm-eb-mservice"));
        }
        return null;
    }
    /**
     * 将请求参数转换为版本复制执行实体，业务模型不存在时返回失败结果
     */
    private Object createViewsionCopyObj(VersionCopyExecuteRequestEntry requestEntry) {
        VersionCopySchemeExecuteEntity versionCopyEntity = new VersionCopySchemeExecuteEntity();
        BizModel model = CommonUtils.getModel(requestEntry.getModelNumber());
        Long  modelId = model.getId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("number", "=", requestEntry.getBusinessModelNumber()));
        // Loads the business model of the model by number. loadSingleFromCache loads every field,
        // whereas checkViriation loads only the id.
        DynamicObject businessModel = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel",
                qFilter.toArray());
        if (businessModel == null) {
            return EBApiResult.fail(ResManager.loadKDString("未查询到相应的业务模型，请检查。", "VersionCopyApiServiceImpl_8", "epm-eb-mservice"));
        }
        IModelCacheHelper modelCache = model.getModelCache();
        // Throws KDBizException for an unknown version number, which beginCopy turns into a
        // failure result.
        buildVersionInfo(requestEntry, versionCopyEntity, modelCache);
        versionCopyEntity.setModelId(modelId);
        versionCopyEntity.setBusinessModelId(Collections.singletonList(businessModel.getLong("id")));

        // The scheme gets every dataset of the business model. execute iterates the model's
        // datasets separately and skips those of other business models.
        List<Long> dataSetIdByBusModelIds =
                DatasetServiceHelper.getDataSetIdByBusModelIds(Collections.singleton(businessModel.getLong("id")));
        List<Dataset> datasets = Dataset.of(DatasetServiceHelper.loadDatasets(dataSetIdByBusModelIds.toArray(new Long[0])));
        versionCopyEntity.setDateSetList(datasets);
        buildTrialInfo(requestEntry, versionCopyEntity,modelId,modelCache);

        //判断是否用旧方式，构造父成员
        Map<String, List<Map<String, String>>> conditionMap = requestEntry.getConditionMap();

        List<VersionCopyConditionDto> versionCopyConditionDtos = new ArrayList<>(16);
        Map<String, Map<String, Map<String, String>>> variationInfoMap = requestEntry.getVariationInfoMap();

        // A null conditionMap is replaced by an empty map, so a variation-only request produces
        // just the variation conditions.
        if ((conditionMap != null && !conditionMap.isEmpty()) || (variationInfoMap != null && !variationInfoMap.isEmpty())) {
            buildV2Request(modelCache, conditionMap == null ? Collections.emptyMap() : conditionMap,variationInfoMap, versionCopyConditionDtos);
        } else {
            buildV1Request(requestEntry, modelCache, versionCopyConditionDtos);
        }
        versionCopyEntity.setVersionCopyConditionDtoList(versionCopyConditionDtos);
        log.info("versioinCopyEntity:{}", versionCopyEntity);
        return versionCopyEntity;
    }

    /**
     * Uses the same precedence as checkVersion: version entries in the variation maps override the
     * plain fields. It dereferences both TAR and SRC maps, which the V3 checks require whenever
     * variation info is given. Both numbers are resolved with a null view, and an unknown one
     * throws KDBizException. Version 1 is the source and version 2 the target.
     */
    private void buildVersionInfo(VersionCopyExecuteRequestEntry requestEntry,
                                  VersionCopySchemeExecuteEntity versionCopyEntity,
                                  IModelCacheHelper modelCache) {
        // 封装版本
        String tarVersion = requestEntry.getTargetVersion();
        String srcVersion = requestEntry.getSrcVersion();
        Map<String, Map<String, Map<String, String>>> variationInfoMap = requestEntry.getVariationInfoMap();
        if (variationInfoMap != null && !variationInfoMap.isEmpty()) {
            Map<String, Map<String, String>> tarMap = variationInfoMap.get(CopyConditionTypeEnum.TAR.getCode());
            Map<String, String> tarVersionMap = tarMap.get(SysDimensionEnum.Version.getNumber());
            if (tarVersionMap != null && !tarVersionMap.isEmpty()) {
                tarVersion = tarVersionMap.get("number");
            }
            Map<String, Map<String, String>> srcMap = variationInfoMap.get(CopyConditionTypeEnum.SRC.getCode());
            Map<String, String> srcVersionMap = srcMap.get(SysDimensionEnum.Version.getNumber());
            if (srcVersionMap != null && !srcVersionMap.isEmpty()) {
                srcVersion = srcVersionMap.get("number");
            }
        }
        Member srcVersionM = modelCache.getMember(SysDimensionEnum.Version.getNumber(),null, srcVersion);
        if (srcVersionM == null) {
            throw new KDBizException(ResManager.loadResFormat("编码为%1的成员不存在。",
                    "VersionCopyApiServiceImpl_26", "epm-eb-mservice",srcVersion));
        }
        Member tarVersionM = modelCache.getMember(SysDimensionEnum.Version.getNumber(),null, tarVersion);
        if (tarVersionM == null) {
            throw new KDBizException(ResManager.loadResFormat("编码为%1的成员不存在。",
                    "VersionCopyApiServiceImpl_26", "epm-eb-mservice",tarVersion));
        }
        versionCopyEntity.setVersion_1(srcVersion);
        versionCopyEntity.setVersionName_1(srcVersionM.getName());
        versionCopyEntity.setVersion_1_id(srcVersionM.getId());
        versionCopyEntity.setVersion_2(tarVersion);
        versionCopyEntity.setVersionName_2(tarVersionM.getName());
        versionCopyEntity.setVersion_2_id(tarVersionM.getId());
    }

    private void buildTrialInfo(VersionCopyExecuteRequestEntry requestEntry,
                                VersionCopySchemeExecuteEntity versionCopyEntity,
                                Long modelId,
                                IModelCacheHelper modelCache) {
        // If either trail list is missing or empty, both sides get the same list of all trail
        // members from getTrailLeafNode. If that list is empty, the trail fields are left unset.
        if (CollectionUtils.isEmpty(requestEntry.getSrcTrial()) || CollectionUtils.isEmpty(requestEntry.getTarTrial())) {
            List<Member> trailLeafNode = getTrailLeafNode(modelId);
            if (trailLeafNode != null && trailLeafNode.size() > 0) {
                List<String> numberlist = trailLeafNode.stream().map(x -> x.getNumber()).collect(Collectors.toList());
                versionCopyEntity.setTrial_1(numberlist);
                versionCopyEntity.setTrial_2(numberlist);

                List<String> namelist = trailLeafNode.stream().map(x -> x.getName()).collect(Collectors.toList());
                versionCopyEntity.setTrialName_1(namelist);
                versionCopyEntity.setTrialName_2(namelist);
                List<Long> idList = trailLeafNode.stream().map(x -> x.getId()).collect(Collectors.toList());
                versionCopyEntity.setTrial_1_ids(idList);
                versionCopyEntity.setTrial_2_ids(idList);
            }
        } else {
            List<String> srcTrial = requestEntry.getSrcTrial();
            List<String> numberlist = new ArrayList<>(16);
            List<String> namelist = new ArrayList<>(16);
            List<Long> idList = new ArrayList<>(16);
            // Request order is kept, so the numbers, names and ids lists stay aligned by position.
            // Any unknown number in view 0 throws KDBizException.
            for (String s :srcTrial) {
                Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(),0L,s);
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("编码为%1的成员不存在。",
                            "VersionCopyApiServiceImpl_26", "epm-eb-mservice",s));
                }
                numberlist.add(member.getNumber());
                namelist.add(member.getName());
                idList.add(member.getId());
            }
            versionCopyEntity.setTrial_1(numberlist);
            versionCopyEntity.setTrialName_1(namelist);
            versionCopyEntity.setTrial_1_ids(idList);

            List<String> tarTrial = requestEntry.getTarTrial();

            List<String> tarnumberlist = new ArrayList<>(16);
            List<String> tarnamelist = new ArrayList<>(16);
            List<Long> taridList = new ArrayList<>(16);


            for (String s :tarTrial) {
                Member member = modelCache.getMember(SysDimensionEnum.AuditTrail.getNumber(),0L,s);
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("编码为%1的成员不存在。",
                            "VersionCopyApiServiceImpl_26", "epm-eb-mservice",s));
                }
                tarnumberlist.add(member.getNumber());
                tarnamelist.add(member.getName());
                taridList.add(member.getId());
            }

            versionCopyEntity.setTrial_2(tarnumberlist);
            versionCopyEntity.setTrialName_2(tarnamelist);
            versionCopyEntity.setTrial_2_ids(taridList);

        }
    }

    /**
     * Adds one NORMAL, non-variation condition per dimension in conditionMap. Version and
     * AuditTrail are skipped, since versionInfo and trialInfo carry them, and so are dimension
     * numbers the cache does not know. Each member entry becomes a MemberCondition whose range
     * comes from its "range" value, or ONLY when that value is not recognized. Variation
     * conditions are then appended when variation info exists.
     */
    private void buildV2Request(IModelCacheHelper modelCache, Map<String, List<Map<String, String>>> conditionMap,
                                Map<String, Map<String, Map<String, String>>> variationMap,
                                List<VersionCopyConditionDto> versionCopyConditionDtos) {
        for (Map.Entry<String, List<Map<String, String>>> condition : conditionMap.entrySet()) {
            if (condition.getKey().equals(SysDimensionEnum.Version.getNumber())||condition.getKey().equals(SysDimensionEnum.AuditTrail.getNumber())) {
                // 不处理版本和线索
                continue;
            }
            Dimension dimension = modelCache.getDimension(condition.getKey());
            if (dimension == null) {
                log.info("dimension is null  dimNumber:{}", condition.getKey());
                continue;
            }
            List<Map<String, String>> value = condition.getValue();
            if (CollectionUtils.isNotEmpty(value)) {
                VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
                versionCopyConditionDto.setType(CopyConditionTypeEnum.NORMAL.getCode());
                versionCopyConditionDto.setVariation(false);
                List<MemberCondition> memberConditions = new ArrayList<>(16);

                for (Map<String, String> map : value) {
                    versionCopyConditionDto.setDimId(dimension.getId());
                    versionCopyConditionDto.setDimNumber(dimension.getNumber());
                    // Set on every entry, so the last entry's view id is kept. For example,
                    // entries in views 1 and 2 leave the condition with view id 2.
                    versionCopyConditionDto.setViewId(IDUtils.toLong(map.get("viewId")));

                    Member member = modelCache.getMember(dimension.getNumber(),
                            IDUtils.toLong(map.get("viewId")), map.get("number"));
                    if (member == null) {
                        throw new KDBizException(ResManager.loadResFormat("编码为%1的成员不存在。",
                                "VersionCopyApiServiceImpl_26", "epm-eb-mservice",map.get("number")));
                    }

                    // An unrecognized range value falls back to ONLY, the member alone, and is
                    // logged.
                    RangeEnum range = RangeEnum.getRangeByVal(map.get("range"));
                    if (range != null) {
                        memberConditions.add(new MemberCondition(
                                member.getId(), member.getNumber(), member.getName(),
                                null, range.getIndStr()
                        ));
                    } else {
                        log.info("range is null：{}", map.get("range"));
                        memberConditions.add(new MemberCondition(
                                member.getId(), member.getNumber(), member.getName(),
                                null, RangeEnum.ONLY.getIndStr()
                        ));
                    }
                }

                versionCopyConditionDto.setConditions(memberConditions);
                versionCopyConditionDtos.add(versionCopyConditionDto);
            }

        }
        if (variationMap == null) {
            return;
        }
        buildvariationcondion(modelCache, variationMap, versionCopyConditionDtos);
    }

    /**
     * The outer key is the side code, TAR or SRC, and it becomes the condition type. Each varied
     * dimension on each side becomes its own variation condition holding one member with range
     * ONLY. Version, AuditTrail and Metric are skipped, and so are unknown dimensions and empty
     * entries. An unknown member number throws KDBizException.
     */
    protected void buildvariationcondion(IModelCacheHelper modelCache,
                                         Map<String, Map<String, Map<String, String>>> viriationMap,
                                         List<VersionCopyConditionDto> versionCopyConditionDtos) {
        for (Map.Entry<String, Map<String, Map<String, String>>> entry : viriationMap.entrySet()) {
            String key = entry.getKey();
            Map<String, Map<String, String>> value = entry.getValue();
            for (Map.Entry<String, Map<String, String>> mapEntry : value.entrySet()) {
                if (mapEntry.getKey().equals(SysDimensionEnum.Version.getNumber()) ||mapEntry.getKey().equals(SysDimensionEnum.AuditTrail.getNumber())|| mapEntry.getKey().equals(SysDimensionEnum.Metric.getNumber())) {
                    continue;
                }
                Dimension dimension = modelCache.getDimension(mapEntry.getKey());
                if (dimension == null) {
                    log.info("dimension is null  dimNumber:{}", mapEntry.getKey());
                    continue;
                }

                Map<String, String> conditonInfo = mapEntry.getValue();
                if (conditonInfo != null && !conditonInfo.isEmpty()) {
                    VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
                    List<MemberCondition> memberConditions = new ArrayList<>(16);
                    versionCopyConditionDto.setVariation(true);
                    versionCopyConditionDto.setType(key);
                    versionCopyConditionDto.setDimId(dimension.getId());
                    versionCopyConditionDto.setDimNumber(dimension.getNumber());
                    versionCopyConditionDto.setViewId(IDUtils.toLong(conditonInfo.get("viewId")));
                    Member member = modelCache.getMember(dimension.getNumber(),
                            IDUtils.toLong(conditonInfo.get("viewId")), conditonInfo.get("number"));
                    if (member == null) {
                        throw new KDBizException(ResManager.loadResFormat("编码为%1的成员不存在。",
                                "VersionCopyApiServiceImpl_26", "epm-eb-mservice",conditonInfo.get("number")));
                    }
                    RangeEnum range = RangeEnum.ONLY;
                    memberConditions.add(new MemberCondition(
                                    member.getId(), member.getNumber(), member.getName(),
                                    null, range.getIndStr()
                            ));
                    versionCopyConditionDto.setConditions(memberConditions);
                    versionCopyConditionDtos.add(versionCopyConditionDto);
                }
            }
        }

    }

    /**
     * Builds exactly three conditions for the legacy form: DataType, BudgetPeriod and Entity, each
     * in view 0 with every member at range ONLY. Data types and periods are resolved with a null
     * view and entities in any view. An unknown number throws KDBizException, which beginCopy
     * reports as a failure.
     */
    private void buildV1Request(VersionCopyExecuteRequestEntry requestEntry, IModelCacheHelper modelCache,
                                List<VersionCopyConditionDto> versionCopyConditionDtos) {
        List<String> datatypeNumbers = requestEntry.getDatatypeNumbers();
        Dimension dataTypeDim = modelCache.getDimension(SysDimensionEnum.DataType.getNumber());
        VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
        versionCopyConditionDto.setDimId(dataTypeDim.getId());
        versionCopyConditionDto.setViewId(0L);
        versionCopyConditionDto.setDimNumber(dataTypeDim.getNumber());
        List<MemberCondition> conditions = new ArrayList<>(16);
        for (String memberNumber : datatypeNumbers) {
            Member member = modelCache.getMember(dataTypeDim.getNumber(),
                    null, memberNumber);
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("编码为%1的成员不存在。",
                        "VersionCopyApiServiceImpl_26", "epm-eb-mservice",memberNumber));
            }
            conditions.add(new MemberCondition(
                    member.getId(), member.getNumber(), member.getName(),
                    null, RangeEnum.ONLY.getIndStr()
            ));
        }
        versionCopyConditionDto.setConditions(conditions);
        versionCopyConditionDtos.add(versionCopyConditionDto);


        List<String> periodNumbers = requestEntry.getPriodNumbers();
        Dimension periodDim = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        VersionCopyConditionDto versionCopyConditionDtoPeriod = new VersionCopyConditionDto();
        versionCopyConditionDtoPeriod.setDimId(periodDim.getId());
        versionCopyConditionDtoPeriod.setViewId(0L);
        versionCopyConditionDtoPeriod.setDimNumber(periodDim.getNumber());
        List<MemberCondition> conditionsperiod = new ArrayList<>(16);
        for (String memberNumber : periodNumbers) {
            Member member = modelCache.getMember(periodDim.getNumber(),
                    null, memberNumber);

            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("编码为%1的成员不存在。",
                        "VersionCopyApiServiceImpl_26", "epm-eb-mservice",memberNumber));
            }

            conditionsperiod.add(new MemberCondition(
                    member.getId(), member.getNumber(), member.getName(),
                    null, RangeEnum.ONLY.getIndStr()
            ));
        }
        versionCopyConditionDtoPeriod.setConditions(conditionsperiod);
        versionCopyConditionDtos.add(versionCopyConditionDtoPeriod);

        List<String> entityNumbers = requestEntry.getEntityNumbers();
        Dimension entityDim = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        VersionCopyConditionDto versionCopyConditionDtoEntity = new VersionCopyConditionDto();
        versionCopyConditionDtoEntity.setDimId(entityDim.getId());
        versionCopyConditionDtoEntity.setViewId(0L);
        versionCopyConditionDtoEntity.setDimNumber(entityDim.getNumber());
        List<MemberCondition> conditionsEntity = new ArrayList<>(16);
        for (String memberNumber : entityNumbers) {
            Member member = modelCache.getMemberByAnyView(entityDim.getNumber(),
                    memberNumber);
            if (member == null) {
                throw new KDBizException(ResManager.loadResFormat("编码为%1的成员不存在。",
                        "VersionCopyApiServiceImpl_26", "epm-eb-mservice",memberNumber));
            }
            conditionsEntity.add(new MemberCondition(
                    member.getId(), member.getNumber(), member.getName(),
                    null, RangeEnum.ONLY.getIndStr()
            ));
        }
        versionCopyConditionDtoEntity.setConditions(conditionsEntity);
        versionCopyConditionDtos.add(versionCopyConditionDtoEntity);
    }

    /**
     * 获取线索维度成员（排除在途占用预算）
     */
    private List<Member> getTrailLeafNode(Long modelId) {
        // Scans each dataset's dimensions for AuditTrail. Each match replaces the list, so the
        // result comes from the last dataset that has the dimension, and it is empty when none
        // does.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long[] datasetIds = DatasetServiceHelper.queryDatasetIds(modelId);
        List<Member> members = new ArrayList<>();
        for (Long datasetId : datasetIds) {
            List<kd.epm.eb.common.model.Dimension> dimensions = DatasetServiceHelper.getInstance()
                    .listDimensionByDatasetId(datasetId);
            for (kd.epm.eb.common.model.Dimension dim:dimensions) {
                if (dim.getNumber().equals(SysDimensionEnum.AuditTrail.getNumber())) {
                    String number = dim.getNumber();
                    List<Member> dimMembers =  modelCache.getMembers(dim.getViewId(), number);
                    members =  dimMembers.stream()
                                    .filter(x->!x.getNumber().equals("BudgetOccupation"))
                                    .collect(Collectors.toList());
                }
            }
        }
        return  members;
    }

}

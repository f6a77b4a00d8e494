/*
 * Answers an analysis client with JSON about budget models: the models a user may analyse, their
 * cubes, the dimensions and measures of a cube, paged dimension members, aggregated cell data, and
 * filter labels or the member sets a filter covers. The public methods read their inputs from a
 * parameter map and start from getDefaultReturnData. They record problems through
 * dealExceptionInfo or dealException and render the result map with getJSONData. Access rests on
 * getModelIdsByPerm for model-level function permission and getPermissionSet for member-level read
 * permission. A cube id may name a whole model or a dataset; a dataset first has its model,
 * business model and default views looked up, and model metadata then comes from the per-model
 * cache of ModelCacheContext.
 */
package kd.epm.eb.service.analysis;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.jetbrains.annotations.NotNull;

/**
 * Implements the AnalysisService operations on top of helpers inherited from
 * AbstractAnalysisServiceImpl (id verification, error recording, JSON rendering). Besides the
 * logger it holds no fields, so calls do not depend on one another's order.
 */
public class AnalysisServiceImpl extends AbstractAnalysisServiceImpl implements AnalysisService {

    /**
     * Used by the data query wrapper to record full stack traces and by the filter expansion to
     * note scopes that are not numbers.
     */
    private static final Log log = LogFactory.getLog(AnalysisServiceImpl.class);

    /**
     * Lists the models the user may analyse, each as id, number and name, sorted by show number.
     * An unverifiable user id ends the call early with only the verification outcome. Any failure
     * while querying is recorded through dealException and still returns JSON instead of
     * propagating.
     */
    @Override
    public String getDatabaseList(@NotNull Map<String, Object> params) {
        Map<String, Object> returnData = getDefaultReturnData(null);
        String userId = (String) params.get(AnalysisConstant.USER_KEY);
        if (!verifyUserId(userId, returnData)) {
            return getJSONData(returnData);
        }
        try {
            Long _userId = IDUtils.toLong(userId);
            Set<Long> modelIds = getModelIdsByPerm(_userId);
            QFBuilder builder = new QFBuilder();
            // With no permitted models the filter becomes id = 0 rather than being left out, so an
            // empty permission set never turns into a query over every model.
            if (CollectionUtils.isNotEmpty(modelIds)) {
                builder.add("id", "in", modelIds);
            } else {
                builder.add("id", "=", 0L);
            }
            DynamicObjectCollection _models = QueryServiceHelper.query("epm_model", "id,shownumber,name", builder.toArray(), "shownumber");
            List<Map<String, String>> list = new ArrayList<>(_models.size());
            _models.forEach(m -> {
                // LinkedHashMap keeps the keys in id, number, name order in the JSON output.
                Map<String, String> _model = new LinkedHashMap<>();
                _model.put("id", m.getString("id"));
                _model.put("number", m.getString("shownumber"));
                _model.put("name", m.getString("name"));
                list.add(_model);
            });
            returnData.put(AnalysisConstant.DATA_KEY, list);
        } catch (Exception ex) {
            dealException(ex, returnData);
        }
        return getJSONData(returnData);
    }

    /**
     * Unites the ids of models where the user holds the analysis function permission under the EB,
     * BG and BGMD application types, plus the models that the BGBD admin limit grants. A null user
     * id gives an empty set. A source that returns null is skipped. The linked set drops ids
     * granted by several sources and keeps first-seen order.
     */
    private Set<Long> getModelIdsByPerm(Long userId) {
        if (IDUtils.isNull(userId)) {
            return Collections.emptySet();
        }
        // 汇总各应用类型下有分析功能权限的体系
        Set<Long> modelIds = Sets.newLinkedHashSet();
        Set<Long> ebIds = FunPermissionHelper.getEffectiveByPermModel(userId, AnalysisConstant.PERMISSION_ENTITY_KEY, ApplicationTypeEnum.EB);
        if (ebIds != null) {
            modelIds.addAll(ebIds);
        }
        Set<Long> bgIds = FunPermissionHelper.getEffectiveByPermModel(userId, AnalysisConstant.PERMISSION_ENTITY_KEY, ApplicationTypeEnum.BG);
        if (bgIds != null) {
            modelIds.addAll(bgIds);
        }
        Set<Long> bgmdIds = FunPermissionHelper.getEffectiveByPermModel(userId, AnalysisConstant.PERMISSION_ENTITY_KEY, ApplicationTypeEnum.BGMD);
        if (bgmdIds != null) {
            modelIds.addAll(bgmdIds);
        }
        // 管理员有分配模型权限的情况
        Set<Long> adminModelIds = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGBD, userId);
        if (adminModelIds != null) {
            modelIds.addAll(adminModelIds);
        }
        return modelIds;
    }


    /**
     * Returns the cubes of one model. An EB-type model is its own single cube, while other model
     * types expose their datasets ordered by number. The model id is validated first, and the user
     * must then hold function permission on it; otherwise a permission error is returned without
     * data.
     */
    @Override
    public String getCubeList(@NotNull Map<String, Object> params) {
        String userId = (String) params.get(AnalysisConstant.USER_KEY);
        String databaseId = (String) params.get(AnalysisConstant.DATABASE_KEY);
        Map<String, Object> returnData = getDefaultReturnData(null);
        if (verifyModelId(databaseId, returnData)) {
            List<Map<String, String>> cubes = new ArrayList<>();
            try {
                // Permission is recomputed on every call, across all application types, through
                // getModelIdsByPerm.
                if (!getModelIdsByPerm(IDUtils.toLong(userId)).contains(IDUtils.toLong(databaseId))) {
                    dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_MODEL_NOT_PERMISSION, ResManager.loadKDString("当前用户没有当前体系的功能权限，请到基础服务中分配体系功能权限及数据权限。", "AbstractAnalysisServiceImpl_15", "epm-eb-mservice"));
                    return getJSONData(returnData);
                }
                DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(databaseId), "epm_model");
                // When no model loads for the id, the empty cube list is still returned as data
                // rather than as an error.
                if (model != null) {
                    if (StringUtils.equals(ApplicationTypeEnum.EB.getIndex(), model.getString("reporttype"))) {
                        Map<String, String> cube = new LinkedHashMap<>();
                        cube.put("id", model.getString("id"));
                        cube.put("number", model.getString("shownumber"));
                        cube.put("name", model.getString("name"));
                        cubes.add(cube);
                    } else {
                        QFBuilder builder = new QFBuilder();
                        builder.add("model", "=", model.getLong("id"));
                        DynamicObjectCollection _datasets = QueryServiceHelper.query("eb_dataset", "id,number,name",
                                builder.toArray(), "number");
                        _datasets.forEach(m -> {
                            Map<String, String> _cube = new LinkedHashMap<>();
                            _cube.put("id", m.getString("id"));
                            _cube.put("number", m.getString("number"));
                            _cube.put("name", m.getString("name"));
                            cubes.add(_cube);
                        });
                    }
                }
                returnData.put(AnalysisConstant.DATA_KEY, cubes);
            } catch (Exception ex) {
                dealException(ex, returnData);
            }
        }
        return getJSONData(returnData);
    }

    /**
     * Describes one cube: its dimensions, without Metric, and its measures. The cube id is tried
     * first as a model, then as a dataset. The model id derived either way must be among the
     * user's permitted models. For a dataset, only the dimensions whose numbers the dataset
     * references are listed.
     */
    @Override
    public String getDimensionAndMeasureList(@NotNull Map<String, Object> params) {
        String userId = (String) params.get(AnalysisConstant.USER_KEY);
        String cubeId = (String) params.get(AnalysisConstant.CUBE_KEY);
        Map<String, Object> returnData = getDefaultReturnData(null);
        try {
            boolean hasModel = false;
            Long modelId = null;
            // builder stays null when the id matches nothing or a dataset references no
            // dimensions; then no data entry is written and only the error state or the empty
            // default is returned.
            QFBuilder builder = null;
            DynamicObject dataset = null;
            Long _modelOrDatasetId = IDUtils.toLong(cubeId);
            if (QueryServiceHelper.exists("epm_model", _modelOrDatasetId)) {
                hasModel = true;
                modelId = _modelOrDatasetId;
                builder = new QFBuilder();
                builder.add("model", "=", modelId);
            } else if (QueryServiceHelper.exists("eb_dataset", _modelOrDatasetId)) {
                dataset = BusinessDataServiceHelper.loadSingleFromCache(_modelOrDatasetId,
                        "eb_dataset", "id,model.id");
                // The dataset's model id drives both the permission check and the measure query
                // below.
                modelId = dataset.getLong("model.id");
                Set<String> dimNumber = DatasetServiceHelper.getRefDimNumber(_modelOrDatasetId);
                if (dimNumber != null && !dimNumber.isEmpty()) {
                    builder = new QFBuilder();
                    builder.add("model", "=", modelId);
                    builder.add("number", "in", dimNumber);
                }
            } else {
                dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_DATASET_NOT_EXIST, ResManager.loadKDString("不存在指定id的预算体系或者数据集，请检查。", "AbstractAnalysisServiceImpl_3", "epm-eb-mservice"));
            }
            // modelId is null only when the id matched neither table; the not-exist error is then
            // already recorded and the permission check is skipped.
            if (IDUtils.isNotNull(modelId)) {
                Long _userId = IDUtils.toLong(userId);
                Set<Long> modelIds = getModelIdsByPerm(_userId);
                if (!modelIds.contains(modelId)) {
                    dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_MODEL_NOT_PERMISSION, ResManager.loadKDString("当前用户没有当前体系的功能权限，请到基础服务中分配体系功能权限及数据权限。", "AbstractAnalysisServiceImpl_15", "epm-eb-mservice"));
                    return getJSONData(returnData);
                }
            }
            if (builder != null) {
                Map<String, Object> dataMap = new LinkedHashMap<>();
                List<Map<String, String>> dimensions = new ArrayList<>();
                dataMap.put(AnalysisConstant.DIMENSIONS_KEY, dimensions);
                // Dimensions and metric members are both ordered by dseq, then number.
                String orderBy = "dseq,number";
                DynamicObjectCollection _dimension = QueryServiceHelper.query("epm_dimension",
                        "id,number,name", builder.toArray(), orderBy);
                _dimension.forEach(d -> {
                    String dimNumber = d.getString("number");
                    SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumberNew(dimNumber);
                    // Metric is left out of the dimension list because its members are reported as
                    // measures.
                    if (!StringUtils.equals("Metric", dimNumber)) {
                        Map<String, String> _dimensionMap = new LinkedHashMap<>();
                        _dimensionMap.put("id", d.getString("id"));
                        _dimensionMap.put("number", dimNumber);
                        _dimensionMap.put("name", d.getString("name"));
                        _dimensionMap.put("datatype", "STRING");
                        // Numbers that SysDimensionEnum recognises are marked indispensable; all
                        // other dimensions are marked as representable by their root when the
                        // client omits them.
                        if (dimEnum != null) {
                            _dimensionMap.put(AnalysisConstant.NECESSITY_KEY, AnalysisConstant.NECESSITY_INDISPENSABLE);
                        } else {
                            _dimensionMap.put(AnalysisConstant.NECESSITY_KEY, AnalysisConstant.NECESSITY_ROOT_REPRESENTED);
                        }
                        dimensions.add(_dimensionMap);
                    }
                });
                List<Map<String, String>> metrics = new ArrayList<>();
                dataMap.put(AnalysisConstant.MEASURE_KEY, metrics);
                // The filter is cleared and rebuilt on the model alone, so for a dataset the
                // measures come from the whole model's Metric member tree, not only from
                // referenced dimensions.
                builder.clear();
                if (hasModel) {
                    builder.add("model", "=", _modelOrDatasetId);
                } else {
                    builder.add("model", "=", dataset.getLong("model.id"));
                }
                DynamicObjectCollection _metrics = QueryServiceHelper.query(
                        SysDimensionEnum.Metric.getMemberTreemodel(),
                        "id,number,name", builder.toArray(), orderBy);
                if (CollectionUtils.isNotEmpty(_metrics)) {
                    _metrics.forEach(m -> {
                        String number = m.getString("number");
                        if (!StringUtils.equals("Metric", number)) {
                            Map<String, String> metricMap = new LinkedHashMap<>();
                            // Measures use their number as id, unlike dimensions, which use the
                            // database id; getDataSet later resolves measures by that number.
                            metricMap.put("id", number);
                            metricMap.put("number", number);
                            metricMap.put("name", m.getString("name"));
                            metricMap.put("datatype", "NUMBER");
                            metrics.add(metricMap);
                        }
                    });
                } else {
                    // A model without Metric members exposes one numeric measure built from
                    // FacTabFieldDefEnum.FIELD_MONEY.
                    Map<String, String> _metric = new LinkedHashMap<>();
                    _metric.put("id", FacTabFieldDefEnum.FIELD_MONEY.getField());
                    _metric.put("number", FacTabFieldDefEnum.FIELD_MONEY.getField());
                    _metric.put("name", FacTabFieldDefEnum.FIELD_MONEY.getName());
                    _metric.put("datatype", "NUMBER");
                    metrics.add(_metric);
                }
                returnData.put(AnalysisConstant.DATA_KEY, dataMap);
            }
        } catch (Exception ex) {
            dealException(ex, returnData);
        }
        return getJSONData(returnData);
    }

    /**
     * Reads an optional numeric parameter. Null gives the default, and an Integer passes through
     * unchanged even when it is zero. Anything else goes through Convert.toInt, and a result of 0
     * also falls back, so the string "0" for size becomes 1000 while Integer 0 stays 0.
     */
    private int toInt(Object value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Integer) {
            return (int) value;
        }
        int re = Convert.toInt(value);
        if (re == 0) {
            re = defaultValue;
        }
        return re;
    }

    /**
     * Returns one page of a dimension's members at a single tree level, with parent numbers so the
     * client can link levels. The dimension is loaded by id, and its model decides whether the
     * cube id must be a model (EB) or a dataset. For datasets, the business model's view of that
     * dimension replaces the full member tree. Members are then narrowed by dataset ownership
     * (Account only), by read permission and finally by paging.
     */
    @Override
    public String getDimensionMemberList(@NotNull Map<String, Object> params) {
        String lastUpdateVersion = (String) params.get(AnalysisConstant.LAST_UPDATE_VERSION_KEY);
        String userId = (String) params.get(AnalysisConstant.USER_KEY);
        String cubeId = (String) params.get(AnalysisConstant.CUBE_KEY);
        String dimensionId = (String) params.get(AnalysisConstant.DIMENSION_KEY);
        Object levelObj = params.get(AnalysisConstant.LEVEL_KEY);
        Object pageObj = params.get(AnalysisConstant.PAGE_KEY);
        Object sizeObj = params.get(AnalysisConstant.SIZE_KEY);
        // The defaults are level 1 (the top level), page 1 and a page size of 1000.
        int level = toInt(levelObj, 1);
        int page = toInt(pageObj, 1);
        int size = toInt(sizeObj, 1000);
        Map<String, Object> returnData = getDefaultReturnData(lastUpdateVersion);
        if (verifyUserId(userId, returnData) && verifyDimensionId(dimensionId, returnData)) {
            List<Map<String, String>> members = new ArrayList<>();
            try {
                DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(
                        IDUtils.toLong(dimensionId), "epm_dimension");
                // The model comes from the dimension record, not from the cube id, so the cube
                // check below follows the dimension's own model type.
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(object.getLong("model.id"));
                boolean verify;
                if (modelCacheHelper.getModelobj().isModelByEB()) {
                    verify = verifyModelId(cubeId, returnData);
                } else {
                    verify = verifyDatasetId(cubeId, returnData);
                }
                if (verify) {
                    Dimension dimension = modelCacheHelper.getDimension(object.getString("number"));
                    if (dimension != null) {
                        Long datasetId, viewId;
                        Long busModelId = 0L;
                        // For EB models viewIds stays empty, so viewId is null and busModelId
                        // stays 0; members then come from the whole dimension.
                        Map<String, Long> viewIds = Collections.emptyMap();
                        if (!modelCacheHelper.getModelobj().isModelByEB()) {
                            datasetId = IDUtils.toLong(cubeId);
                            busModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
                            viewIds = modelCacheHelper.getViewsByDataSet(datasetId);
                        } else {
                            datasetId = 0L;
                        }
                        viewId = viewIds.get(dimension.getNumber());
                        // The level total is reported even when the requested level has no visible
                        // members.
                        returnData.put(AnalysisConstant.LEVEL_TOTAL_KEY, getMaxLevel(viewId, dimension, modelCacheHelper));
                        boolean hasMetric = "Metric".equals(dimension.getNumber());
                        boolean hasAccount = "Account".equals(dimension.getNumber());
                        View view = dimension.getView(viewId);
                        List<Member> _members;
                        if (view != null) {
                            // Only members whose level equals the requested level are kept, so
                            // deeper levels need separate requests.
                            _members = view.getAllMemberSort().stream()
                                    .filter(m -> m.getLevel() == level).collect(Collectors.toList());
                        } else {
                            _members = dimension.getAllMemberSort().stream()
                                    .filter(m -> m.getLevel() == level).collect(Collectors.toList());
                        }
                        // 如果维度是科目维度，且为非Eb模型，需要过滤掉属于其他数据集的科目
                        if (hasAccount && !modelCacheHelper.getModelobj().isModelByEB()) {
                            // Members with no dataset id are kept as shared, and those tagged with
                            // another dataset are dropped.
                            _members = _members.stream()
                                    .filter((m) -> m.getDatasetId() == null || m.getDatasetId().equals(datasetId))
                                    .collect(Collectors.toList());
                        }
                        Set<Long> permissionSet = getPermissionSet(IDUtils.toLong(userId), dimension.getNumber(),
                                modelCacheHelper.getModelobj().getId(), busModelId, viewId);
                        // A null permission set applies no restriction. Otherwise unreadable
                        // members are removed before pages are counted, so the totals reflect only
                        // visible members.
                        if (permissionSet != null) {
                            _members = _members.stream().filter(m -> permissionSet.contains(m.getId()))
                                    .collect(Collectors.toList());
                        }
                        // This is ceiling division: 2500 visible members with size 1000 give (2500
                        // + 999) / 1000 = 3 pages, and page 3 then skips 2000 and returns the last
                        // 500.
                        int pageTotal = Math.floorDiv(_members.size() + size - 1, size);
                        returnData.put(AnalysisConstant.PAGE_TOTAL_KEY, pageTotal);
                        // With one page or none, the list is returned whole whatever page was
                        // asked for; a page past the end yields an empty list.
                        if (pageTotal > 1) {
                            long skip = (long) (page - 1) * size;
                            _members = _members.stream().skip(skip).limit(size).collect(Collectors.toList());
                        }
                        _members.forEach(m -> {
                            Map<String, String> _member = Maps.newHashMapWithExpectedSize(8);
                            // Members are identified to the client by number, both as id and as
                            // parent link.
                            _member.put("id", m.getNumber());
                            _member.put("number", m.getNumber());
                            _member.put("name", m.getName());
                            _member.put("parentId", m.getParentNumber());
                            // Only Metric members carry a dataType: NUMBER when MetricUtils treats
                            // their datatype as numeric, STRING otherwise.
                            if (hasMetric) {
                                if (MetricUtils.isNumeric(m.getDatatype())) {
                                    _member.put("dataType", "NUMBER");
                                } else {
                                    _member.put("dataType", "STRING");
                                }
                            }
                            members.add(_member);
                        });
                        returnData.put(AnalysisConstant.DATA_KEY, members);
                    }
                }
            } catch (Exception ex) {
                dealException(ex, returnData);
            }
        }
        return getJSONData(returnData);
    }

    /**
     * Finds the deepest flevel of the dimension within its model. Without a view it reads the
     * dimension's member table; with a view it reads t_eb_viewmember restricted to that view.
     * Values go in through SqlBuilder placeholders. The level stays 1 when the query yields no
     * row.
     */
    private int getMaxLevel(Long viewId, Dimension dimension, IModelCacheHelper modelCacheHelper) {
        String _tableName = IDUtils.isNull(viewId) ? dimension.getMemberTable() : "t_eb_viewmember";
        int level = 1;
        SqlBuilder sql = new SqlBuilder();
        sql.append("select max(flevel) from " + _tableName + " where fmodelid = ?",  modelCacheHelper.getModelobj().getId());
        sql.append(" and fdimensionid = ?",  dimension.getId());
        if (IDUtils.isNotNull(viewId)) {
            sql.append(" and fviewid = ?", viewId);
        }
        // try-with-resources closes the DataSet whether or not a row is read.
        try (DataSet ds = DB.queryDataSet("queryLevel", BgBaseConstant.epm, sql)) {
            if (ds != null && ds.hasNext()) {
                level = Convert.toInt(ds.next().get(0));
            }
        }
        return level;
    }

    /**
     * Pulls the cube id and the JSON-encoded dimension, measure and filter lists from the map and
     * hands them to the private overload.
     */
    @Override
    public String getDataSet(@NotNull Map<String, Object> params) {
        String lastUpdateVersion = (String) params.get(AnalysisConstant.LAST_UPDATE_VERSION_KEY);
        String userId = (String) params.get(AnalysisConstant.USER_KEY);
        String cubeId = (String) params.get(AnalysisConstant.CUBE_KEY);
        String dimensionNumbers = (String) params.get(AnalysisConstant.DIMENSION_NUMBERS_KEY);
        String measureNumbers = (String) params.get(AnalysisConstant.MEASURES_NUM_KEY);
        String filters = (String) params.get(AnalysisConstant.FILTERS_KEY);
        return getDataSet(userId, cubeId, dimensionNumbers, measureNumbers, filters, lastUpdateVersion);
    }

    /**
     * Wraps the real query so that any exception escaping it is logged with its full stack trace
     * and turned into error JSON by dealException instead of reaching the caller.
     */
    private String getDataSet(String userId,
                              @NotNull String cubeId,
                              @NotNull String dimensionNumbers,
                              @NotNull String measureNumbers,
                              @NotNull String filters, String lastUpdateVersion) {
        String jsonData;
        try {
            jsonData = $getDataSet(userId, cubeId, dimensionNumbers, measureNumbers, filters, lastUpdateVersion);
        } catch (Exception ex) {
            log.error(CommonServiceHelper.getStackTraceStr(ex));
            jsonData = dealException(ex);
        }
        return jsonData;
    }

    /**
     * Runs an aggregated data query. It validates the user, the cube id and the three JSON
     * arguments, then resolves the model and, for a dataset, its business model and default views.
     * It checks that the requested dimensions and measures exist and builds, for every cube
     * dimension, the member numbers to query. Each dimension gets its root by default, or the
     * filtered members when a filter names it, and the sets go to dealResultData. The first
     * failing check writes its error and returns at once, so one error at most is reported.
     */
    private String $getDataSet(String userId,
                               String cubeId,
                               String dimensionNumbers,
                               String measureNumbers,
                               String filters, String lastUpdateVersion) {
        Map<String, Object> returnData = getDefaultReturnData(lastUpdateVersion);
        if (!verifyUserId(userId, returnData)) {
            return getJSONData(returnData);
        }
        boolean hasEbModel = false;
        boolean existDataset = existDataset(cubeId);
        boolean existModel = existModel(cubeId);
        if (!existDataset && !existModel) {
            dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_DATASET_NOT_EXIST, ResManager.loadKDString("不存在指定id的预算体系或者数据集，请检查。", "AbstractAnalysisServiceImpl_3", "epm-eb-mservice"));
            return getJSONData(returnData);
        }
        // An id found as a model takes precedence: hasEbModel is set whenever the model exists,
        // and the dataset path is then skipped.
        if (existModel) {
            hasEbModel = true;
        }
        // Dimensions and filters are checked as raw strings before parsing, and all three lists
        // are checked for emptiness after parsing, so a missing argument and an empty JSON array
        // are both rejected.
        if (StringUtils.isEmpty(dimensionNumbers)) {
            dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_DIMENSION_NULL, ResManager.loadKDString("维度参数不能为空，请检查。", "AbstractAnalysisServiceImpl_4", "epm-eb-mservice"));
            return getJSONData(returnData);
        }
        if (StringUtils.isEmpty(filters)) {
            dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_FILTER_NULL, ResManager.loadKDString("查询条件不能为空，请检查。", "AbstractAnalysisServiceImpl_8", "epm-eb-mservice"));
            return getJSONData(returnData);
        }
        Long _datasetOrModelId;
        List<Object> _dimensionNumbers, _measureNums;
        List<Map<String, Object>> _filers;
        // A failure converting the id or parsing any list is recorded and returned rather than
        // thrown.
        try {
            _datasetOrModelId = IDUtils.toLong(cubeId);
            _dimensionNumbers = JSONUtils.parse(dimensionNumbers, List.class);
            _measureNums = JSONUtils.parse(measureNumbers, List.class);
            _filers = JSONUtils.parse(filters, List.class);
        } catch (Exception ex) {
            dealException(ex, returnData);
            return getJSONData(returnData);
        }
        if (CollectionUtils.isEmpty(_dimensionNumbers)) {
            dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_DIMENSION_NULL, ResManager.loadKDString("维度参数不能为空，请检查。", "AbstractAnalysisServiceImpl_4", "epm-eb-mservice"));
            return getJSONData(returnData);
        }
        if (CollectionUtils.isEmpty(_measureNums)) {
            dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_MEASURE_NULL, ResManager.loadKDString("度量参数不能为空，请检查。", "AbstractAnalysisServiceImpl_9", "epm-eb-mservice"));
            return getJSONData(returnData);
        }
        if (CollectionUtils.isEmpty(_filers)) {
            dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_FILTER_MEMBER_NULL, ResManager.loadKDString("维度成员过滤条件不能为空，请检查。", "AbstractAnalysisServiceImpl_11", "epm-eb-mservice"));
            return getJSONData(returnData);
        }
        Map<String, Long> viewIds = new HashMap<>();
        Long busModelId = null;
        // For a dataset, its business model supplies the default view id for each dimension
        // number; for a model the map stays empty.
        DynamicObject dataset = hasEbModel ? null : BusinessDataServiceHelper.loadSingleFromCache(_datasetOrModelId, "eb_dataset");
        if (dataset != null) {
            busModelId = DatasetServiceHelper.getBusModelIdByDataset(_datasetOrModelId);
            DynamicObject busModel = BusinessDataServiceHelper.loadSingleFromCache(busModelId, "eb_businessmodel");
            viewIds = BusinessModelServiceHelper.getDefaultViewIdByBusModel(busModel);
        }
        Long _modelId = dataset != null ? Long.valueOf(dataset.getLong("model.id")) : _datasetOrModelId;
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(_modelId);
        // A dataset limits the dimensions to its own list in the model cache, while a model uses
        // all of its dimensions. Collectors.toMap throws if two dimensions share a number.
        List<Dimension> dimensions = dataset != null
                ? modelCacheHelper.getDimensionList(dataset.getLong("id"))
                : modelCacheHelper.getDimensionList();
        Map<String, Dimension> dimensionMap = dimensions.stream()
                .collect(Collectors.toMap(BaseCache::getNumber, d -> d));

        // filterDims keeps the requested dimensions in request order; they become the leading
        // columns of every result row.
        List<Dimension> filterDims = Lists.newArrayListWithExpectedSize(_dimensionNumbers.size());
        for (Object _dimensionNum : _dimensionNumbers) {
            Dimension dimension = dimensionMap.get((String) _dimensionNum);
            if (dimension == null) {
                dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_DIMENSION_NOT_EXIST, ResManager.loadResFormat("不存在指定参数(%1)的预算维度，请检查。", "AbstractAnalysisServiceImpl_5", "epm-eb-mservice", _dimensionNum));
                return getJSONData(returnData);
            }
            filterDims.add(dimension);
        }
        Map<String, Integer> metricIndexMap = Maps.newLinkedHashMapWithExpectedSize(_measureNums.size());
        // For non-EB cubes each measure number maps to its column after the dimension columns:
        // with 2 requested dimensions and measures [A, B], A goes to index 2 and B to index 3. EB
        // cubes leave the map empty and get a single value column.
        if (!hasEbModel) {
            int metricIndex = 0;
            Dimension metricDim = modelCacheHelper.getDimension("Metric");
            for (Object _metricNum : _measureNums) {
                Member _metric = metricDim.getMember((String) _metricNum);
                if (_metric == null) {
                    dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_MEMBER_NOT_EXIST, ResManager.loadResFormat("不存在指定参数(%1)的维度成员，请检查。", "AbstractAnalysisServiceImpl_10", "epm-eb-mservice", _metricNum));
                    return getJSONData(returnData);
                }
                metricIndexMap.put(_metric.getNumber(), filterDims.size() + metricIndex++);
            }
        }

        // In the first pass every cube dimension is seeded so the OLAP query covers all of them.
        // Metric gets exactly the requested measures. Other dimensions get their root, taken from
        // the view when DimensionViewServiceHelper reports views for the dimension, otherwise the
        // member whose number equals the dimension number.
        Map<String, Set<String>> membersMap = Maps.newHashMapWithExpectedSize(_dimensionNumbers.size());
        for (Dimension _dimension : dimensions) {
            Set<String> memberNumbers = membersMap.computeIfAbsent(_dimension.getNumber(), f -> Sets.newLinkedHashSet());
            if ("Metric".equals(_dimension.getNumber())) {
                memberNumbers.addAll(metricIndexMap.keySet());
                continue;
            }
            Long viewId = viewIds.get(_dimension.getNumber());
            Member root;
            if (DimensionViewServiceHelper.hasView(_dimension.getNumber())) {
                root = modelCacheHelper.getRootMember(_dimension.getNumber(), viewId);
            } else {
                root = _dimension.getMember(_dimension.getNumber());
            }
            memberNumbers.add(root.getNumber());
        }
        // In the second pass each filter replaces the seeded root of its dimension with the listed
        // members. Because the set is cleared first, a filter whose member list is absent or not a
        // list leaves that dimension with no members.
        for (Map<String, Object> dimFilter : _filers) {
            // 格式: [{"dimensionNumber":"...","memberNumbers":["...","..."]}]
            String dimNumber = (String) dimFilter.get(AnalysisConstant.DIMENSION_NUM_KEY);
            if (StringUtils.isEmpty(dimNumber)) {
                dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_DIMENSION_NOT_EXIST, ResManager.loadResFormat("不存在指定参数(%1)的预算维度，请检查。", "AbstractAnalysisServiceImpl_5", "epm-eb-mservice", dimNumber));
                return getJSONData(returnData);
            }
            Dimension dimension = dimensionMap.get(dimNumber);
            if (dimension == null) {
                dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_DIMENSION_NOT_EXIST, ResManager.loadResFormat("不存在指定参数(%1)的预算维度，请检查。", "AbstractAnalysisServiceImpl_5", "epm-eb-mservice", dimNumber));
                return getJSONData(returnData);
            }
            Long viewId = viewIds.get(dimension.getNumber());

            Set<String> memberNums = membersMap.computeIfAbsent(dimension.getNumber(), f -> Sets.newLinkedHashSet());
            memberNums.clear();
            Object membersObj = dimFilter.get(AnalysisConstant.MEMBER_NUMBERS_KEY);
            if (membersObj instanceof List) {
                List<Object> _members = (List<Object>) membersObj;
                // Read permission is resolved once per filter and then checked for each member as
                // it is resolved.
                Set<Long> permissionSet = getPermissionSet(IDUtils.toLong(userId),
                        dimension.getNumber(), _modelId, busModelId, viewId);
                for (Object _memberObj : _members) {
                    // Entries that are not strings are skipped, and empty strings are rejected
                    // with the empty-filter error.
                    if (_memberObj instanceof String) {
                        String memberNumber = (String) _memberObj;
                        if (StringUtils.isNotEmpty(memberNumber)) {
                            // The lookup passes the dimension's default view id, which is null for
                            // model cubes.
                            Member member = dimension.getMember(viewId, memberNumber);
                            // A member that exists but is not readable stops the whole request
                            // with a permission error naming the dimension and the member.
                            if (permissionSet != null && member != null && !permissionSet.contains(member.getId())) {
                                dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_MEMBER_NOT_PERMISSION, ResManager.loadResFormat(
                                        "当前用户没有%1维度的%2成员的数据读取权限，请到基础服务中配置维度成员的数据权限。", "AbstractAnalysisServiceImpl_14", "epm-eb-mservice",
                                        dimension.getNumber(), memberNumber));
                                return getJSONData(returnData);
                            }
                            if (member != null) {
                                memberNums.add(member.getNumber());
                            } else {
                                dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_MEMBER_NOT_EXIST, ResManager.loadResFormat("不存在指定参数(%1)的维度成员，请检查。", "AbstractAnalysisServiceImpl_10", "epm-eb-mservice", memberNumber));
                                return getJSONData(returnData);
                            }
                        } else {
                            dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_FILTER_MEMBER_NULL, ResManager.loadKDString("维度成员过滤条件不能为空，请检查。", "AbstractAnalysisServiceImpl_11", "epm-eb-mservice"));
                            return getJSONData(returnData);
                        }
                    }
                }
            }
        }
        // By this point membersMap holds a set for every cube dimension, and filterDims and
        // metricIndexMap fix the shape of the result rows.
        dealResultData(returnData, _modelId, _datasetOrModelId, membersMap, filterDims, metricIndexMap);

        return getJSONData(returnData);
    }

    /**
     * Asks DimMembPermHelper for the member ids the user may read in the dimension, scoped by
     * model, business model and view. Callers treat a null result as no restriction.
     */
    private Set<Long> getPermissionSet(@NotNull Long userId, @NotNull String dimensionNumber,
                                       @NotNull Long modelId, Long busModelId, Long viewId) {
        return DimMembPermHelper.getPermMemberIds(userId, dimensionNumber, modelId, busModelId, viewId,
                DimMembPermType.READ, true);
    }

    /**
     * Sends the member sets to OLAP and pivots the returned cells into rows. Each row is an
     * Object[] holding the requested dimensions' member numbers followed by the value columns.
     * Cells whose getKey2 over the requested dimensions is equal share one row, and a later cell
     * writing the same column replaces the earlier value.
     */
    private void dealResultData(Map<String, Object> returnData,
                                Long modelId, Long datasetId,
                                Map<String, Set<String>> membersMap,
                                List<Dimension> filterDims,
                                Map<String, Integer> metricIndexMap) {
        QueryRequest request = new QueryRequest(modelId, datasetId, membersMap);
        List<BGCell> cells = OlapCommService.getInstance().queryList(request);

        Map<String, Object[]> values = Maps.newHashMapWithExpectedSize(cells.size());
        int valueSize;
        // Row width is the dimension count plus one value column for EB cubes, or plus one column
        // per measure otherwise; for example, 2 dimensions and 3 measures give rows of 5.
        if (metricIndexMap.isEmpty()) {
            valueSize = filterDims.size() + 1;
        } else {
            valueSize = filterDims.size() + metricIndexMap.size();
        }
        for (BGCell cell : cells) {
            // A row is created the first time its key appears, and its dimension columns are
            // filled from that first cell's member map.
            Object[] value = values.computeIfAbsent(cell.getKey2(filterDims), f -> {
                int index = 0;
                Object[] _value = new Object[valueSize];
                for (Dimension dim : filterDims) {
                    _value[index++] = cell.getMemberMap().get(dim.getNumber());
                }
                return _value;
            });
            if (!metricIndexMap.isEmpty()) {
                // The cell's Metric member picks the column from metricIndexMap; EB cubes write to
                // the single column right after the dimensions.
                value[metricIndexMap.get(cell.getMemberMap().get("Metric"))] = cell.getValue();
            } else {
                value[filterDims.size()] = cell.getValue();
            }
        }
        // Only the row arrays are returned, in HashMap iteration order, so rows come back in no
        // defined order.
        returnData.put(AnalysisConstant.DATA_KEY, values.values());
    }

    /**
     * Builds a comma-joined label for a filter selection. Each selected item's dataMap supplies
     * number, name and scope, and items missing a number or a name are skipped. The display type
     * chooses number, name-number or name (the default). A range other than ONLY is appended in
     * parentheses by its name; for example, name Sales and number S01 in name-number mode without
     * a range give Sales-S01.
     */
    @Override
    public String getDimensionFilterText(@NotNull Map<String, Object> params) {
        String lastUpdateVersion = (String) params.get(AnalysisConstant.LAST_UPDATE_VERSION_KEY);
        String displayType = (String) params.get(AnalysisConstant.SHOW_TYPE_KEY);
        String selected = (String) params.get(AnalysisConstant.SELECTED_KEY);
        Map<String, Object> returnData = getDefaultReturnData(lastUpdateVersion);
        if (StringUtils.isEmpty(selected)) {
            dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_FILTER_NULL, ResManager.loadKDString("查询条件不能为空，请检查。", "AbstractAnalysisServiceImpl_8", "epm-eb-mservice"));
            return getJSONData(returnData);
        }
        // An empty parsed list leaves the result without a data entry.
        List<Map<String, Object>> selectedList = JSONUtils.parse(selected, List.class);
        if (selectedList != null && !selectedList.isEmpty()) {
            List<String> showList = Lists.newArrayListWithExpectedSize(selectedList.size());
            for (Map<String, Object> selectedItem : selectedList) {
                Object value = selectedItem.get("dataMap");
                if (value instanceof Map) {
                    Map<String, Object> dataMap = (Map<String, Object>) value;
                    String memberNumber = (String) dataMap.get("number");
                    String memberName = (String) dataMap.get("name");
                    if (StringUtils.isEmpty(memberNumber) || StringUtils.isEmpty(memberName)) {
                        continue;
                    }
                    String scope = (String) dataMap.get("scope");
                    RangeEnum range = RangeEnum.getRangeByVal(scope);
                    if (range == RangeEnum.ONLY) {
                        // 仅本成员时不显示范围
                        range = null;
                    }
                    // A null display type is mapped to the empty string, so the switch falls
                    // through to the name-only default instead of throwing.
                    switch (displayType != null ? displayType : "") {
                        case AnalysisConstant.SHOW_TYPE_CODE:
                            if (range != null) {
                                showList.add(memberNumber + '(' + range.getName() + ')');
                            } else {
                                showList.add(memberNumber);
                            }
                            break;

                        case AnalysisConstant.SHOW_TYPE_NC:
                            if (range != null) {
                                showList.add(memberName + '-' + memberNumber + '(' + range.getName() + ')');
                            } else {
                                showList.add(memberName + '-' + memberNumber);
                            }
                            break;

                        default:
                            if (range != null) {
                                showList.add(memberName + '(' + range.getName() + ')');
                            } else {
                                showList.add(memberName);
                            }
                    }

                }
            }
            returnData.put(AnalysisConstant.DATA_KEY, StringUtils.join(showList, ','));
        }
        return getJSONData(returnData);
    }

    /**
     * Packs the positional arguments into a parameter map and delegates to the map-based variant.
     */
    @Override
    public String getDimensionFilterMembers(String lastUpdateVersion, String userId, @NotNull String cubeId,
                                            @NotNull String dimensionId, int page, int size, @NotNull String selected) {
        Map<String, Object> params = new HashMap<>();
        params.put(AnalysisConstant.LAST_UPDATE_VERSION_KEY, lastUpdateVersion);
        params.put(AnalysisConstant.USER_KEY, userId);
        params.put(AnalysisConstant.CUBE_KEY, cubeId);
        params.put(AnalysisConstant.DIMENSION_KEY, dimensionId);
        params.put(AnalysisConstant.SELECTED_KEY, selected);
        return getDimensionFilterMembers(params);
    }

    /**
     * Expands a filter selection into the concrete member numbers it covers within one dimension.
     * For each selected item, the member number, its scope and an optional view id go to the model
     * cache, which returns the members that number and scope denote. The results of all items are
     * merged into one ordered set without duplicates. Validation mirrors getDataSet, and the first
     * failing check returns its error.
     */
    @Override
    public String getDimensionFilterMembers(@NotNull Map<String, Object> params) {
        String lastUpdateVersion = (String) params.get(AnalysisConstant.LAST_UPDATE_VERSION_KEY);
        String userId = (String) params.get(AnalysisConstant.USER_KEY);
        String cubeId = (String) params.get(AnalysisConstant.CUBE_KEY);
        String dimensionId = (String) params.get(AnalysisConstant.DIMENSION_KEY);
        String selected = (String) params.get(AnalysisConstant.SELECTED_KEY);

        Map<String, Object> returnData = getDefaultReturnData(lastUpdateVersion);

        if (!verifyUserId(userId, returnData)) {
            return getJSONData(returnData);
        }
        boolean hasEbModel = false;
        boolean existDataset = existDataset(cubeId);
        boolean existModel = existModel(cubeId);
        if (!existDataset && !existModel) {
            dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_DATASET_NOT_EXIST, ResManager.loadKDString("不存在指定id的预算体系或者数据集，请检查。", "AbstractAnalysisServiceImpl_3", "epm-eb-mservice"));
            return getJSONData(returnData);
        }
        if (existModel) {
            hasEbModel = true;
        }
        if (StringUtils.isEmpty(dimensionId)) {
            dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_DIMENSION_NULL, ResManager.loadKDString("维度参数不能为空，请检查。", "AbstractAnalysisServiceImpl_4", "epm-eb-mservice"));
            return getJSONData(returnData);
        }
        if (StringUtils.isEmpty(selected)) {
            dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_FILTER_NULL, ResManager.loadKDString("查询条件不能为空，请检查。", "AbstractAnalysisServiceImpl_8", "epm-eb-mservice"));
            return getJSONData(returnData);
        }

        if (StringUtils.isNotEmpty(selected)) {
            List<Map<String, Object>> selectedList = JSONUtils.parse(selected, List.class);
            if (selectedList != null && !selectedList.isEmpty()) {
                Long _datasetOrModelId = IDUtils.toLong(cubeId);
                // viewIds stays null for models, so each item's own viewid is used as given. For
                // datasets, an item without a viewid falls back to the business model's default
                // view for this dimension.
                Map<String, Long> viewIds = null;
                DynamicObject dataset = hasEbModel ? null : BusinessDataServiceHelper
                        .loadSingleFromCache(_datasetOrModelId, "eb_dataset");
                if (dataset != null) {
                    Long _busModelId = DatasetServiceHelper.getBusModelIdByDataset(_datasetOrModelId);
                    DynamicObject busModel = BusinessDataServiceHelper.loadSingleFromCache(_busModelId, "eb_businessmodel");
                    viewIds = BusinessModelServiceHelper.getDefaultViewIdByBusModel(busModel);
                }
                Long _modelId = dataset != null ? Long.valueOf(dataset.getLong("model.id")) : _datasetOrModelId;
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(_modelId);
                // The dimension is looked up by id in the resolved model's cache, and a missing
                // one ends the request with the not-exist error.
                Dimension dimension = modelCacheHelper.getDimension(IDUtils.toLong(dimensionId));
                if (dimension == null) {
                    dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_DIMENSION_NOT_EXIST, ResManager.loadResFormat("不存在指定参数(%1)的预算维度，请检查。", "AbstractAnalysisServiceImpl_5", "epm-eb-mservice", dimensionId));
                    return getJSONData(returnData);
                }
                Set<String> memberNums = Sets.newLinkedHashSet();
                for (Map<String, Object> selectedItem : selectedList) {
                    Object value = selectedItem.get("dataMap");
                    if (value instanceof Map) {
                        Map<String, Object> dataMap = (Map<String, Object>) value;
                        String memberNumber = (String) dataMap.get("number");
                        String scope = (String) dataMap.get("scope");
                        Long viewId = IDUtils.toLong(dataMap.get("viewid"));
                        if (viewIds != null && IDUtils.isNull(viewId)) {
                            viewId = viewIds.get(dimension.getNumber());
                        }
                        // Scope defaults to the index of ONLY. A scope that is not a number is
                        // logged and the default kept, so "abc" expands to just the member itself.
                        int _scope = RangeEnum.ONLY.getIndex();
                        if (StringUtils.isNotEmpty(scope)) {
                            try {
                                _scope = Integer.parseInt(scope);
                            } catch (NumberFormatException e) {
                                log.warn("scope is not number" + scope);
                            }
                        }
                        List<Member> _members = modelCacheHelper.getMember(dimension.getNumber(), viewId, memberNumber, _scope);
                        List<String> memberNumbers = _members.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        if (!memberNumbers.isEmpty()) {
                            memberNums.addAll(memberNumbers);
                        }
                    }
                }
                // The linked set keeps first-seen order across items, and duplicate numbers
                // reached from several items appear once.
                returnData.put(AnalysisConstant.DATA_KEY, memberNums);
            }
        }
        return getJSONData(returnData);
    }

}

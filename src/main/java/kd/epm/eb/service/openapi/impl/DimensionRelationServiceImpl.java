/*
 * Serves open-API calls that list, query, write and delete the member relations of a model's
 * dimension relation schemes. Each public method first turns "modelNumber" into a model id with
 * verifyModel, then runs a permission check for that model before reading or changing data. Write
 * and delete also load the scheme by "relationNumber" and reject schemes that
 * ErpMappingRelationService reports as controlled. Query passes its work to
 * DimensionRelationUtils, write passes a RelationWriteParam to DimRelationWriter, and delete sends
 * a batched SQL delete keyed by per-dimension columns. RelationRow and DimField give the JSON
 * shape of the delete filter.
 */
package kd.epm.eb.service.openapi.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dimRelation.DimRelationWriter;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimRelDao;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.ErrorMark;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.RelationWriteParam;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.RelationWriteResult;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.service.openapi.member.DimensionRelationService;
import kd.epm.eb.service.openapi.utils.PermCheckUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

public class DimensionRelationServiceImpl implements DimensionRelationService {

	private static final Log log = LogFactory.getLog(DimensionRelationServiceImpl.class);

	@Override
	public List<Map<String, Object>> queryRelation(@NotNull Map<String, Object> params) {

		// The whole parameter map is logged as JSON before any validation, so even rejected calls
		// leave a trace.
		log.info("query:" + JSON.toJSONString(params));

		Long modelId = verifyModel(params);

		// The permission check takes the resolved model id, so it can only run after verifyModel
		// has succeeded.
		PermCheckUtils.checkPermissionForDimRelationApi(modelId, "47150e89000000ac");

		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("enable", "=", "1");
		// Only enabled schemes of the model are loaded, and only name and number are read. An
		// empty result raises an error instead of returning an empty list.
		Map<Object, DynamicObject> relations = BusinessDataServiceHelper.loadFromCache("epm_dimensionrelation", "name, number", qFilter.toArray());
		if (MapUtils.isEmpty(relations)) {
			throw new KDBizException(ResManager.loadKDString("该体系编码下无可用维度关系方案。", "CommonApi_54", "epm-eb-mservice"));
		}

		// Each scheme becomes a small two-entry map, in the iteration order of the loaded map's
		// values.
		return relations.values().stream().map(e -> {
			Map<String, Object> relation = new HashMap<>(4);
			relation.put("name", e.getString("name"));
			relation.put("number", e.getString("number"));
			return relation;
		}).collect(Collectors.toList());
	}

	@Override
	public Set<String> queryMember(@NotNull Map<String, Object> params) {

		log.info("query:" + JSON.toJSONString(params));

		// A value that is not a String makes these casts throw ClassCastException.
		String dimNumber = (String) params.get("dimNumber");
		String periodNumber = (String) params.get("periodNumber");

		if (StringUtils.isEmpty(dimNumber)) {
			throw new KDBizException(ResManager.loadKDString("维度编码为空或者数据格式有误。", "CommonApi_9", "epm-eb-mservice"));
		}

		Long modelId = verifyModel(params);

		PermCheckUtils.checkPermissionForDimRelationApi(modelId, "47150e89000000ac");

		/*
		 * 查询时，业务模型编码和维度关系方案编码必填
		 */
		Long busModelId = verifyBusModel(params, modelId);
		// Only enabled schemes among the requested numbers yield ids. Unknown numbers are dropped
		// without error, as long as at least one number matches.
		List<Long> dimRelIdList = verifyRelationIds(params, modelId);

		// 目标维度时间值
		Long periodId = 0L;
		// periodId stays 0 when periodNumber is empty or has no matching member in the budget
		// period dimension (looked up with view id 0).
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		if (StringUtils.isNotEmpty(periodNumber)) {
			Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, periodNumber);
			if (member != null) {
				periodId = member.getId();
			}
		}

		// 前置的维度成员信息
		Map<String, String> preDimMap = (Map<String, String>) params.get("members");
		// An absent "members" entry becomes an empty map, so the utilities below never get null.
		if (preDimMap == null) {
			preDimMap = Collections.emptyMap();
		}

		// 维度关系方案对应的关系
		Map<String, Set<String>> dimRelMap = DimensionRelationUtils.getRelationMap(modelId, busModelId, dimRelIdList);

		return DimensionRelationUtils.getRelationMemNum(modelCacheHelper, busModelId, dimNumber, periodId, preDimMap, dimRelMap, dimRelIdList);
    }

	@Override
	public String writeMember(@NotNull Map<String, Object> params) {

		RelationWriteResult result;

		// Every exception from validation or writing is caught below and turned into a result with
		// count -1. Callers must therefore check the count rather than expect an exception.
		try {

            Long modelId = verifyModel(params);

            // Writing checks a different permission code from querying.
            PermCheckUtils.checkPermissionForDimRelationApi(modelId, "0=KX5+QVF5+R");

            String relationNumber = (String) params.get("relationNumber");
            // A missing relationNumber is passed on as null, and the error message then shows an
            // empty name.
            DynamicObject relationObj = DimRelDao.getInstance().getRelationByNumber(modelId, relationNumber);
            if (relationObj == null) {
                throw new KDBizException(ResManager.loadResFormat("关系方案“%1”不存在。",
                        "CommonApi_55", "epm-eb-mservice", relationNumber == null ? "" : relationNumber));
            }
            // 下发维度关系方案不可修改
            if(ErpMappingRelationService.getInstance().isErpControlNum(modelId,
                    BizEntityLoadProperty.DIM_RELATION_SCHEME.getEntityNumber(), relationNumber)){
                throw new KDBizException(ResManager.loadKDString("集团下发维度关系方案，禁止修改。",
                        "DimensionRelationServiceImpl_1", "epm-eb-mservice"));
            }
            DimRelation dimRelation = new DimRelation(modelId, relationObj);

			Object dataListObj = params.get("dataList");
			List<String[]> dataList = new ArrayList<>(16);
			if (dataListObj instanceof List) {
				// Rows are kept only if they are String[] or fastjson JSONArray, and other
				// elements are skipped. For example, [["A1","B1"], 5] yields one row. A JSONArray
				// holding non-string items fails in toArray and ends in the catch below.
				for (Object rowData : (List<?>) dataListObj) {
					if (rowData instanceof String[]) {
						dataList.add((String[]) rowData);
					} else if (rowData instanceof JSONArray) {
						dataList.add((String[]) ((JSONArray) rowData).toArray(new String[0]));
					}
				}
			}

			// If every row was skipped, the call reports empty input rather than writing nothing.
			if (CollectionUtils.isEmpty(dataList)) {
				throw new KDBizException(ResManager.loadKDString("导入数据为空。", "CommonApi_56", "epm-eb-mservice"));
			}

			// 使用维度关系方案配置的表头，数据中不校验表头
			List<String> headKeys = DimensionRelationUtils.getHeadKeys(relationObj.getString("id"));

			// dim_number -> property_number
			Map<String, String> properties = DimensionRelationUtils.getRelationProperties(relationObj.getString("id"));

			RelationWriteParam writeParam = new RelationWriteParam();
			writeParam.setModelId(modelId);
			writeParam.setDimRelation(dimRelation);
			writeParam.setDataList(dataList);
			writeParam.setHead(headKeys);
			writeParam.setPropertyMap(properties);
			writeParam.setCheckHeadOnDataList(false);
			result = DimRelationWriter.execute(writeParam);

		} catch (Exception e) {

			// Only the exception's string form is logged, not its stack trace.
			log.error("writeRelationMemberError" + e);
			result = new RelationWriteResult();
			result.setCount(-1);
			result.getErrorMarkList().add(new ErrorMark(0, e.getMessage()));
		}

		return SerializationUtils.toJsonString(result);
	}

	@Override
	public int deleteMemberRelation(@NotNull Map<String, Object> params) {

		log.info("deleteMemberRelation:" + JSON.toJSONString(params));

		int delSqlCnt = 0;

		Long modelId = verifyModel(params);

		PermCheckUtils.checkPermissionForDimRelationApi(modelId, "1/P6FIA7+4L7");

		// MapUtils.getString returns null when the key is absent and converts non-string values
		// with toString.
		String relationNumber = MapUtils.getString(params, "relationNumber");

		DynamicObject relationObj = DimRelDao.getInstance().getRelationByNumber(modelId, relationNumber);
		if (relationObj == null) {
			throw new KDBizException(ResManager.loadResFormat("关系方案“%1”不存在。",
					"CommonApi_55", "epm-eb-mservice", relationNumber == null ? "" : relationNumber));
		}
		// 下发维度关系方案不可修改
		if(ErpMappingRelationService.getInstance().isErpControlNum(modelId,
				BizEntityLoadProperty.DIM_RELATION_SCHEME.getEntityNumber(), relationNumber)){
				throw new KDBizException(ResManager.loadKDString("集团下发维度关系方案，禁止修改。",
						"DimensionRelationServiceImpl_1", "epm-eb-mservice"));
		}
		List<RelationRow> delRows;
		try {
			String deleteFilter = MapUtils.getString(params, "deleteFilter");
			// deleteFilter must be a JSON array of objects shaped like RelationRow. Any parse
			// failure is replaced by a single business error.
			delRows  = JSON.parseArray(deleteFilter, RelationRow.class);
		} catch (Exception e) {
			log.error("deleteFilter 解析出错", e);
			throw new KDBizException(ResManager.loadKDString("deleteFilter解析出错,请检查。", "CommonApi_58", "epm-eb-mservice"));
		}
		// A null parse result is logged as size 0 and leads to the early return of 0 below.
		log.info("delRow_size:" + (delRows == null ? 0 : delRows.size()));

		if (CollectionUtils.isEmpty(delRows)) {
			return delSqlCnt;
		}

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

		DynamicObjectCollection relationEntry = relationObj.getDynamicObjectCollection("entryentity");
		// seqMap maps each dimension id of the scheme's entries to its column seq, keeping entry
		// order and the first seq for duplicate ids. That order fixes both the SQL placeholders
		// and the parameter order, so the two stay aligned.
		Map<Long, Integer> seqMap = relationEntry.stream()
				.collect(Collectors.toMap(x -> x.getLong("dimension_id"), x -> x.getInt("seq"), (v1, v2) -> v1, LinkedHashMap::new));
		Set<String> dimNumbers = Sets.newHashSetWithExpectedSize(seqMap.size());
		// dimNumbers is the set of dimension numbers the scheme uses, against which every row is
		// checked.
		seqMap.forEach((dimId, seq) -> dimNumbers.add(modelCache.getDimension(dimId).getNumber()));

		// 校验 delRows 的维度信息
		delRows.forEach(delRow -> {
			List<DimField> dimFields = delRow.getDimFields();
			if (dimFields != null) {
				if (dimFields.size() != dimNumbers.size()) {
					throw new KDBizException(ResManager.loadKDString("dimFields维度数量不匹配,请检查。", "CommonApi_61", "epm-eb-mservice"));
				}
				dimFields.stream().filter(x -> !dimNumbers.contains(x.getDimNumber())).findFirst().ifPresent(x -> {
					throw new KDBizException(ResManager.loadResFormat("dimFields维度编码%1不存在,请检查。", "CommonApi_62", "epm-eb-mservice", x.getDimNumber()));
				});
			}
		});

		// 有属性的维度关系: dim_id -> dimproperty_id
		Map<Long, Long> propMap = relationEntry.stream()
				.filter(x -> {
					long proId = x.getLong("dimproperty_id");
					return proId > 0L;
				})
				.collect(Collectors.toMap(x -> x.getLong("dimension_id"), x -> x.getLong("dimproperty_id"), (v1, v2) -> v1));

		// 删除的 sql, delete from t_eb_dimmemberrelation where fmodel = ? and frelationid = ? and fdimension{seq} = ? ...
		StringBuilder sqlSb = new StringBuilder("delete from t_eb_dimmemberrelation where fmodel = ? and frelationid = ? ");
		// With seqs 1 and 3, the statement ends "and fdimension1 = ? and fdimension3 = ?", one
		// placeholder per scheme dimension.
		seqMap.forEach((dimId, seq) -> sqlSb.append(" and fdimension").append(seq).append(" = ? "));

		List<Object[]> sqlParams = new ArrayList<>(delRows.size());
		for (RelationRow delRow : delRows) {

			List<DimField> dimFields = delRow.getDimFields();
			// Rows with no fields are skipped with a warning instead of being rejected.
			if (CollectionUtils.isEmpty(dimFields)) {
				log.warn("delRow.getDimFields() is empty");
				continue;
			}
			// Two fields with the same dimNumber make Collectors.toMap throw
			// IllegalStateException.
			Map<String, String> fieldMap = dimFields.stream().collect(Collectors.toMap(DimField::getDimNumber, DimField::getMemberNumber));

			// 删除的参数，params[0]=modelId, params[1]=relationId, params[n]=dimension_n
			Object[] param = {modelId, relationObj.getLong("id")};
			for (Map.Entry<Long, Integer> entry : seqMap.entrySet()) {
				Long dimId = entry.getKey();
				Dimension dimension = modelCache.getDimension(dimId);
				String dimNumber = dimension.getNumber();
				// 成员编码
				String memberNumber = fieldMap.get(dimNumber);
				if (propMap.containsKey(dimId)) {
					// 该维度使用的属性
					CustomProperty property = memberPropCache.getProperty(dimNumber, propMap.get(dimId));
					// 属性值
					CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, property.getNumber(), memberNumber);
					if (propertyValue == null) {
						throw new KDBizException(ResManager.loadResFormat("属性值%1不存在。", "CommonApi_59", "epm-eb-mservice", memberNumber));
					}
					// ArrayUtils.add returns a new, longer array, so param has to be reassigned
					// each time.
					param = ArrayUtils.add(param, propertyValue.getId());
				} else {
					// The member may come from any view of the dimension.
					Member member = modelCache.getMemberByAnyView(dimNumber, memberNumber);
					if (member == null) {
						throw new KDBizException(ResManager.loadResFormat("成员编码%1不存在。", "CommonApi_60", "epm-eb-mservice", memberNumber));
					}
					param = ArrayUtils.add(param, member.getId());
				}
			}
			sqlParams.add(param);
		}

		if (!sqlParams.isEmpty()) {
			// The count is the number of parameter sets submitted, not the number of database rows
			// deleted. A filter that matches nothing still counts.
			delSqlCnt = sqlParams.size();
			// All rows go in one batch against the budget route, using the single statement built
			// above.
			DB.executeBatch(BgFormConstant.DBROUTE, sqlSb.toString(), sqlParams);
		}

		log.info("delSqlCnt:" + delSqlCnt);

		return delSqlCnt;
	}

	/**
	 * 校验模型是否存在
	 */
	private Long verifyModel(@NotNull Map<String, Object> params) {

		// The number is matched against the model's shownumber field, and only the id is loaded.
		String modelNumber = (String) params.get("modelNumber");

		if(StringUtils.isEmpty(modelNumber)){
			throw new KDBizException(ResManager.loadKDString("体系编码为空或者数据格式有误。", "CommonApi_3", "epm-eb-mservice"));
		}

		QFBuilder builder=new QFBuilder();
		builder.add("shownumber", "=", modelNumber);

		DynamicObject dynamicObject=BusinessDataServiceHelper.loadSingleFromCache("epm_model", "id",builder.toArray());
		if(dynamicObject==null){
			throw new KDBizException(ResManager.loadResFormat("体系“%1”不存在。",
                    "CommonApi_5", "epm-eb-mservice", modelNumber));
		}

		return dynamicObject.getLong("id");
	}

	private Long verifyBusModel(@NotNull Map<String, Object> params, @NotNull Long modelId) {

		// The business model must belong to the given model; a number that exists only in another
		// model is reported as missing.
		String busModelNumber = (String) params.get("busModelNumber");

		if(StringUtils.isEmpty(busModelNumber)){
			throw new KDBizException(ResManager.loadKDString("业务模型编码为空或者数据格式有误。", "CommonApi_12", "epm-eb-mservice"));
		}

		QFBuilder builder=new QFBuilder();
		builder.add("model", "=", modelId);
		builder.add("number", "=", busModelNumber);

		DynamicObject busModel=BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", "id,number,name",builder.toArray());
		if(busModel==null){
			throw new KDBizException(ResManager.loadResFormat("业务模型“%1”不存在。", "CommonApi_14", "epm-eb-mservice", busModelNumber));
		}

		return busModel.getLong("id");
	}

	private List<Long> verifyRelationIds(@NotNull Map<String, Object> params, @NotNull Long modelId){

		// This is an unchecked cast, and the elements are used directly as the values of the "in"
		// filter.
		List<String> relationNumbers = (List<String>) params.get("relationNumbers");

		if (CollectionUtils.isEmpty(relationNumbers)) {
			throw new KDBizException(ResManager.loadKDString("维度关系方案编码为空、不存在或者未启用。", "CommonApi_53", "epm-eb-mservice"));
		}
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("enable", "=", "1");
		qFilter.and("number", "in", relationNumbers);
		Map<Object, DynamicObject> relations = BusinessDataServiceHelper.loadFromCache("epm_dimensionrelation", "id", qFilter.toArray());
		if (MapUtils.isEmpty(relations)) {
			throw new KDBizException(ResManager.loadKDString("维度关系方案编码为空、不存在或者未启用。", "CommonApi_53", "epm-eb-mservice"));
		}
		// Ids are returned in the iteration order of the loaded map's values.
		return relations.values().stream().map(e -> e.getLong("id")).collect(Collectors.toList());
	}

	/**
	 * 删除关系时接收参数使用
	 */
	private static class RelationRow{
		private List<DimField> dimFields;
		public List<DimField> getDimFields() {
			return dimFields;
		}
		public void setDimFields(List<DimField> dimFields) {
			this.dimFields = dimFields;
		}
	}

	/**
	 * One dimension/member pair of a delete row. For dimensions that use a property, memberNumber
	 * holds a property value number instead of a member number.
	 */
	private static class DimField{
		private String dimNumber;
		private String memberNumber;
		public String getDimNumber() {
			return dimNumber;
		}
		public void setDimNumber(String dimNumber) {
			this.dimNumber = dimNumber;
		}
		public String getMemberNumber() {
			return memberNumber;
		}
		public void setMemberNumber(String memberNumber) {
			this.memberNumber = memberNumber;
		}
	}
}

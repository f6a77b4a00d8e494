/*
 * Adds and renames values of a custom member property through an open API. add and update both run
 * checkParams and then getProperty, which resolves model, dimension and property in turn and
 * checks permission once the model is found. Each operation then enforces uniqueness of number and
 * name within the property, saves the value record and bumps the member property cache version of
 * the model. Begin and end entries are added to a LogStats in a finally block and written to the
 * log on both success and failure.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.openapi.member.PropertyValueService;
import kd.epm.eb.service.openapi.utils.PermCheckUtils;

public class PropertyValueServiceImpl implements PropertyValueService{
	
	/**
	 * Entity name of property value records; every query and save in this class uses it.
	 */
	private static final String PROPERTITYVALUE_FORM = "eb_custompropertyvalue";
	public static final Log log = LogFactory.getLog(AbstractImpl.class);
	
	/**
	 * Throws KDBizException when the map or any of the six keys is null; empty strings pass, and
	 * add and update both need all six, including name for add.
	 */
	private void checkParams(Map<String, Object> params) {
		if (null == params) {
			throw new KDBizException("params is null");
		}
		if (null == params.get("modelNumber")) {
			throw new KDBizException("param modelId is null");
		}
		if (null == params.get("dimensionNumber")) {
			throw new KDBizException("param dimensionNumber is null");
		}
		if (null == params.get("propertyNumber")) {
			throw new KDBizException("param propertyNumber is null");
		}
		if (null == params.get("number")) {
			throw new KDBizException("param number is null");
		}
		if (null == params.get("name")) {
			throw new KDBizException("param name is null");
		}
	}
	
	/**
	 * Each lookup throws when nothing is found: model by shownumber, dimension by model id and
	 * number, property by model id, dimension id and number.
	 */
	private DynamicObject getProperty(Map<String, Object> params) {
		String modelNumber = (String) params.get("modelNumber");
		DynamicObject model = BusinessDataServiceHelper.loadSingle("epm_model","id,number", new QFilter[] {new QFilter("shownumber", "=", modelNumber)});
		if(model==null) {
			throw new KDBizException("model is not exists");
		}
		PermCheckUtils.checkPermissionForDimMemberApi(model.getLong("id"),"4715a0df000000ac");
		DynamicObject dimension = BusinessDataServiceHelper.loadSingle("epm_dimension","id,number,issysdimension",
				new QFilter[] { new QFilter("model", "=", model.getLong("id")),
		                new QFilter("number", "=", params.get("dimensionNumber"))});
		if(dimension==null) {
			throw new KDBizException("dimension is not exists");
		}
		String dimNumber = dimension.getString("number");
		// System dimensions are rejected unless they are Entity, InternalCompany or AuditTrail; a
		// dimension with issysdimension false always passes, whatever its number.
		if (!SysDimensionEnum.Entity.getNumber().equals(dimNumber)
				&& !SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)
				&& !SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)
				&& dimension.getBoolean("issysdimension")) {
			throw new KDBizException("this dimension not support property");
		}
		QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
		qFilter.and(new QFilter("dimension", "=", dimension.getLong("id")));
		qFilter.and(new QFilter("number", "=", params.get("propertyNumber")));
		// model is selected so callers can read model.id for the cache version bump.
		DynamicObject property = BusinessDataServiceHelper.loadSingle("eb_customproperty", "id,model",
				qFilter.toArray());
		if(property==null) {
			throw new KDBizException("property is not exists");
		}
		return property;
	}
	
	@Override
	public String add(Map<String, Object> params) {
		LogStats stats = new LogStats("budget-api-log:");
		stats.addInfo("begin-" + "PropertyService" + "-add.");
		try {
			this.checkParams(params);
			DynamicObject property = getProperty(params);
			long propertyId = property.getLong("id");
			String number = (String) params.get("number");
			// The number format rule is checked before either uniqueness query runs.
			if (!CheckStringsUtil.checkAllowNumStartForCustonProperty(number)) {
				throw new KDBizException(ResManager.loadKDString(
						"属性值编码只能包含半角数字和半角字母，请重新输入。", 
						"CustomPropertySetPlugin_13",
						"epm-eb-formplugin"));
			}
			// Number and name are checked separately within the same property, so a request
			// duplicating both reports the number first.
			if(QueryServiceHelper.exists(PROPERTITYVALUE_FORM, new QFilter[] {
					new QFilter("property", "=", propertyId),
					new QFilter("number", "=", number)})) {
				throw new KDBizException("number is already exists");
			}
			String name = (String) params.get("name");
			if(QueryServiceHelper.exists(PROPERTITYVALUE_FORM, new QFilter[] {
					new QFilter("property", "=", propertyId),
					new QFilter("name", "=", name)})) {
				throw new KDBizException("name is already exists");
			}
			// The highest dseq is read by sorting descending with a limit of 1; with an existing
			// maximum of 5 the new value gets 6, and with no values dseq stays 1 and the record
			// gets 2.
			int dseq = 1;
			DynamicObjectCollection list = QueryServiceHelper.query(PROPERTITYVALUE_FORM, "dseq", new QFilter[] {
					new QFilter("property", "=", propertyId)}, "dseq desc", 1);
			if(list!=null && !list.isEmpty()) {
				dseq = list.get(0).getInt("dseq");
			}
			
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(PROPERTITYVALUE_FORM);
			dynamicObject.set("id", GlobalIdUtil.genGlobalLongId());
			dynamicObject.set("number", number);
			dynamicObject.set("name", name);
			// source is set to "0" for every value added here.
			dynamicObject.set("source", "0");
			dynamicObject.set("property", propertyId);
			// The same user id and timestamp fill creator, modifier and both dates.
			Long userId = UserUtils.getUserId();
			dynamicObject.set("creater", userId);
			dynamicObject.set("modifier", userId);
			Date now = TimeServiceHelper.now();
			dynamicObject.set("createdate", now);
			dynamicObject.set("modifydate", now);
			dynamicObject.set("dseq", dseq + 1);
			
			SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
			// The cache version is bumped only after the save returns, using the model id loaded
			// with the property.
			MemberPropCacheService.updateVersion(property.getLong("model.id"));
			return "add success";
		} finally {
			stats.addInfo("end-" + "PropertyService" + "-add.");
			log.info(stats.toString());
		}
		
	}

	@Override
	public String update(Map<String, Object> params) {
		LogStats stats = new LogStats("budget-api-log:");
		stats.addInfo("begin-" + "PropertyService" + "-update.");
		try {
			this.checkParams(params);
			DynamicObject property = getProperty(params);
			long propertyId = property.getLong("id");
			String number = (String) params.get("number");
			// The value is located by property and number; number is the lookup key and is never
			// changed, only name is.
			QFilter qFilter = new QFilter("property", "=", propertyId);
			qFilter.and(new QFilter("number", "=", number));
			// Only name is loaded, and the same object is saved after its name is set.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(PROPERTITYVALUE_FORM, "name",
					qFilter.toArray());
			if(dynamicObject==null) {
				throw new KDBizException("number is not exists");
			}
			String name = (String) params.get("name");
			// The number != filter excludes the record being renamed, so setting a value to its
			// current name passes while taking another value's name fails.
			QFilter[] qFilters = new QFilter[] {new QFilter("property", "=", propertyId),
					new QFilter("name", "=", name),
					new QFilter("number", "!=", number)};
			if(QueryServiceHelper.exists(PROPERTITYVALUE_FORM, qFilters)) {
				throw new KDBizException("name is already exists");
			}
	        dynamicObject.set("name", name);
	        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
	        MemberPropCacheService.updateVersion(property.getLong("model.id"));
			return "update success";
		} finally {
			stats.addInfo("end-" + "PropertyService" + "-update.");
			log.info(stats.toString());
		}
	}

}

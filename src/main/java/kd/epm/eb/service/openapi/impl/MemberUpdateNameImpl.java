/*
 * Runs the member-name update action on the organization (Entity) dimension of a model through an
 * open-API call, with no real form on screen. updateName wraps $updateName and calls destory() in
 * a finally block. $updateName verifies the parameters, checks permission, loads the Entity
 * dimension and picks an action key from the optional "type" parameter. It then builds a headless
 * FormView with a page cache and runs MemberNameUpAction on it. Numbers the action reports as
 * updated go into "success", and failures go into "errors" keyed by model number.
 */
package kd.epm.eb.service.openapi.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.MemberNameUpAction;
import kd.epm.eb.service.openapi.ApiObject;
import kd.epm.eb.service.openapi.utils.PermCheckUtils;

import org.jetbrains.annotations.NotNull;

public class MemberUpdateNameImpl extends AbstractImpl{
	/**
	 * Each call returns a new instance bound to the given stats.
	 */
	public static MemberUpdateNameImpl get(@NotNull LogStats stats){
		return new MemberUpdateNameImpl(stats);
	}
	private MemberUpdateNameImpl(@NotNull LogStats stats) {
		super(stats);
	}

	/**
	 * Exceptions thrown by verification or the permission check propagate after destory() runs;
	 * only exceptions inside the action block in $updateName are caught and turned into errors.
	 */
	public Map<String, Object> updateName(Map<String, Object> params) {
		Map<String, Object> result = null;
		try {
			result = $updateName(params);
		} finally {
			destory();
		}
		return result;
	}
	/**
	 * modelNumber is the only key verify is told to require.
	 */
	private static final String[] compelKeys = new String[]{"modelNumber"};
	/**
	 * Accepted values of params "type"; each selects a button action key in $updateName.
	 */
	public static final String UPDATE_TYPE = "type",
			UPDATE_ADMIN = "adminOrg",UPDATE_BUSINESS="busOrg",UPDATE_COST_CENTER="costOrg";
	//后端接口更新名称
	private Map<String, Object> $updateName(Map<String, Object> params) {
		//STEP : 参数校验
		ApiObject apiObject = verify(params,compelKeys,Type.UPDATE,true);
		// The result map always has two entries: "success", an insertion-ordered set of updated
		// numbers, and "errors", a map from model number to message.
		Map<String,Object> result = new HashMap<>(16);
		Map<String,Object> errors = new LinkedHashMap<>(16);
		Set<String> success = new LinkedHashSet<>();
		result.put("success",success);
		result.put("errors",errors);
		//权限校验
		long modelId = apiObject.model.getLong("id");
		PermCheckUtils.checkPermissionForDimMemberApi(modelId, "4715a0df000000ac");
		// Only the Entity system dimension is looked up; no dimension number is read from params.
		String _dimNumber = SysDimensionEnum.Entity.getNumber();//默认组织维度
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=",modelId);
		builder.add("number","=",_dimNumber);
		DynamicObject dimension = BusinessDataServiceHelper.loadSingle("epm_dimension",
				"id,number,name",builder.toArray());

		// A missing dimension returns at once with one error and an empty success set instead of
		// throwing.
		if(dimension==null){
			errors.put(apiObject.modelNumber,
					ResManager.loadKDString("组织维度不存在。","MemberUpdateNameImpl_0","epm-eb-mservice"));
			return result;
		}

		// Stays btn_adminorg when "type" is absent or matches none of the three constants; for
		// example "busOrg" gives btn_busorg and "xyz" keeps btn_adminorg.
		String _defaultActionKey = "btn_adminorg";
		if(params.get(UPDATE_TYPE) != null) {
			String _updateType = (String) params.get(UPDATE_TYPE);
			switch (_updateType){
				case UPDATE_ADMIN:
					_defaultActionKey = "btn_adminorg";
					break;
				case UPDATE_BUSINESS:
					_defaultActionKey = "btn_busorg";
					break;
				case UPDATE_COST_CENTER:
					_defaultActionKey = "btn_costorg";
					break;
			}
		}

		try {
			// The page cache is registered as a view service before initialize, and the show
			// parameter is cached after it, so the action works against a view with no client.
			FormView view = new FormView();
			IPageCache pageCache = getPageCache();
			view.addService(IPageCache.class,pageCache);
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setAppId(ApplicationTypeEnum.BGMD.getAppnum());
			formShowParameter.setPageId("openapi");
			FormConfig formConfig= new FormConfig();
			formConfig.setEntityTypeId("openapi");
			formShowParameter.setFormConfig(formConfig);
			view.initialize(formShowParameter);
			view.cacheFormShowParameter();

			// The action constructor takes a plugin; a bare AbstractFormPlugin is passed.
			IFormPlugin plugin = new AbstractFormPlugin();

			DimManagerInfo dimInfo = new DimManagerInfo();
			dimInfo.setModel(modelId);
			dimInfo.setDimension(dimension.getLong("id"));

			MemberNameUpAction action =
					new MemberNameUpAction(view, plugin, view.getModel(), pageCache, dimInfo,_defaultActionKey);
			action.setActionKey(_defaultActionKey);
			action.setPermKey(DimMembActionEnum.EDIT.getKey());
			executeAction(action,true);
			// Any exception from building the view or running the action is logged and recorded
			// under the model number, so partial updates still leave earlier numbers in success
			// only if added before the failure.
			success.addAll(action.getUpdateNumber());
		}catch (Exception e){
			log.error("updateName-error:",e);
			errors.put(apiObject.modelNumber,e.getMessage());
		}
		return result;
	}

	/**
	 * Each call creates a new PageCache with id "openapi", the same id used as page id on the show
	 * parameter.
	 */
	protected IPageCache getPageCache(){
		return new PageCache("openapi");
	}
}

/*
 * Exposes budget-control operations on business documents, such as requesting, negating,
 * returning, closing, reopening, releasing and rolling back budget, and also answers balance
 * queries. Most methods build a new BgControlCallerImpl and delegate to it, so one call shares no
 * state with another. Balance queries turn each IBudgetBalance into a map and serialise the
 * collection to a JSON string, rethrowing serialisation errors as KDBizException. The
 * member-balance entry points first load the model's dimensions and their member numbers, fill
 * default members into each caller map, reject unknown member numbers, and then run a month-typed
 * balance query. The control-flag checks read a boolean array that getControlParam returns after
 * validating its arguments.
 */
package kd.epm.eb.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.ControlMessageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.OpBizRuleUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.BgContParamUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.IBgControlCaller;
import kd.epm.eb.control.eums.ControlCauseEnum;
import kd.epm.eb.control.eums.ControlOperationEnum;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.CalcMemberParameter;
import kd.epm.eb.control.impl.ControlParameter;
import kd.epm.eb.control.impl.QueryBalanceImpl;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.QueryFieldByBill;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Declares no fields, and each method creates its own caller or parameter objects, so instances
 * hold nothing between calls.
 */
public class BgControlServiceImpl implements BgControlService {

    @SdkDeprecated
    public BgControlServiceImpl() {
        super();
    }

    @Override
    public Object requestBudget(final String entityNumber, final String bizId, final String operationKey) {
        IBgControlCaller call = new BgControlCallerImpl();
        return call.requestBudget(entityNumber, bizId, operationKey);
    }

    @Override
    public Object requestBudget(final String entityNumber, final String bizId, final String operationKey, final boolean isToJson) {
        IBgControlCaller call = new BgControlCallerImpl();
        IControlResult iControlResult = call.requestBudget(entityNumber, bizId, operationKey);
        Map<String, Object> map = new HashMap<>();
        map.put("number",iControlResult.getResult().getNumber());
        map.put("alias",iControlResult.getResult().getAlias());
        String json  = null;
        try {
            json = JSONUtils.toString(map);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return json;
    }

    @Override
    @SdkDeprecated
    public Object requestBudget(final DynamicObject bizObj, final String operationKey) {
        IBgControlCaller call = new BgControlCallerImpl();
        return call.requestBudget(bizObj, operationKey);
    }

    @Override
    public Object requestBudget1(final DynamicObject bizObj, final String operationKey, final String upstreamId) {
        IBgControlCaller call = new BgControlCallerImpl();
        return call.requestBudget(bizObj, operationKey, upstreamId);
    }

    @Override
    public Object specialBudget(final DynamicObject bizObj, final String operation) {
        IBgControlCaller call = new BgControlCallerImpl();
        return call.specialBudget(bizObj, operation);
    }

    @Override
    public Object negativeBudget(final DynamicObject bizObj, final String operation) {
        IBgControlCaller call = new BgControlCallerImpl();
        return call.negativeBudget(bizObj, operation);
    }

    @Override
    public Object negativeBudget(final String entityNumber, final String bizId, final String operation) {
        IBgControlCaller call = new BgControlCallerImpl();
        return call.negativeBudget(entityNumber, bizId, operation);
    }

    @Override
    @SdkDeprecated
    public void returnBudget(final String entityNumber, final String bizId, final String operationKey) {
        IBgControlCaller call = new BgControlCallerImpl();
        call.returnBudget(entityNumber, bizId, operationKey);
    }

    @Override
    public Object queryBalanceWithMaps(final List<Map<String, Object>> bizObjMaps) {
        if (null == bizObjMaps) {
            return null;
        }
        IBgControlCaller caller = new BgControlCallerImpl();
        Collection<IBudgetBalance> balances = caller.queryBalance(bizObjMaps);
        String jsonStr = null;
        try {
            // The list is pre-sized to the balance count and keeps the caller's iteration order,
            // one map per balance.
            Collection<Map<String,Object>> tmpColls = new ArrayList<>(balances.size());
            for(IBudgetBalance balance : balances){
                tmpColls.add(balance.toMap());
            }
            jsonStr = JSONUtils.toString(tmpColls);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return jsonStr;
    }

    @Override
    @SdkDeprecated
    public String queryBalance(final DynamicObject bizObj) {
        // Returns null, without querying, when the object is null or carries no data entity type.
        if (null == bizObj || null == bizObj.getDataEntityType()) {
            return null;
        }

        IBgControlCaller caller = new BgControlCallerImpl();
        Collection<IBudgetBalance> balances = caller.queryBalance(bizObj);
        String jsonStr = null;
        try {
            Collection<Map<String,Object>> tmpColls = new ArrayList<>(balances.size());
            for(IBudgetBalance balance : balances){
                tmpColls.add(balance.toMap());
            }
            jsonStr = JSONUtils.toString(tmpColls);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return jsonStr;
    }


    @Override
    public String queryBalance(final String entityNumber, final String bizId) {
        // An empty entity number or bizId returns null, not an empty JSON array.
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId)) {
            return null;
        }

        IBgControlCaller caller = new BgControlCallerImpl();
        Collection<IBudgetBalance> balances = caller.queryBalance(entityNumber, bizId);
        String jsonStr = null;
        try {
            Collection<Map<String,Object>> tmpColls = new ArrayList<>(balances.size());
            for(IBudgetBalance balance : balances){
                tmpColls.add(balance.toMap());
            }
            jsonStr = JSONUtils.toString(tmpColls);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return jsonStr;
    }

    @Override
    public String queryMemBalance(final Long modelId, final List<Map<String, String>> members){

        Collection<String> types = new ArrayList<>();
        BizModel model = ModelUtils.getBizModel(modelId);
        List<Dimension> dimensionByModel = new ArrayList<>(16);
        Map<String, List<String>> allDimensionMem = new HashMap<>(16);
        QFBuilder builder = new QFBuilder();
        QFilter qfModel = new QFilter("model", "=", modelId);
        builder.add(qfModel);
        // Loads the model's dimensions ordered by dseq; membermodel names the entity that holds
        // each dimension's members.
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension","id, name, number, shortnumber, dseq, fieldmapped, model.id, membermodel, issysdimension", builder.toArrays(), "dseq");

        dims.forEach(dim -> {
            Dimension dimension = Dimension.loadFromDynamicobject(dim);
            dimension.setModelId(modelId);
            dimensionByModel.add(dimension);
        });
            // For each dimension, queries its member entity filtered by dimension id and stores
            // the member numbers under the dimension number.
            for (Dimension dimension:dimensionByModel ) {
                DynamicObjectCollection dimMembers = QueryServiceHelper.query(dimension.getMemberModel(),"id,number", new QFilter[]{new QFilter("dimension", "=", dimension.getId())});
                List<String> list = new ArrayList<>(16);
                for (DynamicObject dynamicObject:dimMembers) {
                        list.add(dynamicObject.getString("number"));
                }
                allDimensionMem.put(dimension.getNumber(),list);
            }

        for (Map<String, String> map : members){
            // AuditTrail is defaulted to "EntityInput" only when the key is absent; a key that is
            // present keeps its value, even null.
            if(!map.containsKey(SysDimensionEnum.AuditTrail.getNumber())){
                map.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
            }
            // For models where isEBByModel is true, InternalCompany and Scenario are always
            // overwritten, replacing any value the caller gave.
            if(model.isEBByModel()){
                map.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                map.put(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
            }
                // Checks each map against every loaded dimension. Keys that name no dimension are
                // ignored, and null values are skipped. Because the defaults above are added
                // first, they are validated too. Example: {Account: "X"} where "X" is not among
                // Account's member numbers throws a KDBizException naming Account and X.
                for (Map.Entry<String, List<String>> mapEntry:allDimensionMem.entrySet()
                            ) {
                        String value = map.get(mapEntry.getKey());
                        if (value!=null&&!mapEntry.getValue().contains(value)) {
                            throw new KDBizException(ResManager.loadResFormat("维度%1不存在维度成员%2。", "BgControlServiceImpl_0", "epm-eb-mservice", mapEntry.getKey(), value));
                        }
                    }
        }
        // Only the MONTH control setting type is queried. The list goes to the three-argument
        // queryBalance, which builds a CalcMemberParameter.
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        return queryBalance(modelId, members, types);
    }

    @Override
    public String queryMemBalance(final Long modelId, final List<Map<String, String>> members, Long bussinessModelId){

        Collection<String> types = new ArrayList<>();
        BizModel model = ModelUtils.getBizModel(modelId);
        List<Dimension> dimensionByModel = new ArrayList<>(16);
        Map<String, List<String>> allDimensionMem = new HashMap<>(16);
        QFBuilder builder = new QFBuilder();
        QFilter qfModel = new QFilter("model", "=", modelId);
        builder.add(qfModel);
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension","id, name, number, shortnumber, dseq, fieldmapped, model.id, membermodel, issysdimension", builder.toArrays(), "dseq");

        dims.forEach(dim -> {
            Dimension dimension = Dimension.loadFromDynamicobject(dim);
            dimension.setModelId(modelId);
            dimensionByModel.add(dimension);
        });
        for (Dimension dimension:dimensionByModel ) {
            DynamicObjectCollection dimMembers = QueryServiceHelper.query(dimension.getMemberModel(),"id,number", new QFilter[]{new QFilter("dimension", "=", dimension.getId())});
            List<String> list = new ArrayList<>(16);
            for (DynamicObject dynamicObject:dimMembers) {
                list.add(dynamicObject.getString("number"));
            }
            allDimensionMem.put(dimension.getNumber(),list);
        }

        for (Map<String, String> map : members){
            if(!map.containsKey(SysDimensionEnum.AuditTrail.getNumber())){
                map.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
            }
            if(model.isEBByModel()){
                map.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                map.put(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
            }
            for (Map.Entry<String, List<String>> mapEntry:allDimensionMem.entrySet()
            ) {
                String value = map.get(mapEntry.getKey());
                if (value!=null&&!mapEntry.getValue().contains(value)) {
                    throw new KDBizException(ResManager.loadResFormat("维度%1不存在维度成员%2。", "BgControlServiceImpl_0", "epm-eb-mservice", mapEntry.getKey(), value));
                }
            }
        }
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        return queryBalance(modelId, members, types, bussinessModelId);
    }

    @Override
    public String queryMemberBalance(final Long modelId, final List<Map<String, String>> members, final Boolean hasSetQueryRule){

        Collection<String> types = new ArrayList<>();
        BizModel model = ModelUtils.getBizModel(modelId);
        List<Dimension> dimensionByModel = new ArrayList<>(16);
        Map<String, List<String>> allDimensionMem = new HashMap<>(16);
        QFBuilder builder = new QFBuilder();
        QFilter qfModel = new QFilter("model", "=", modelId);
        builder.add(qfModel);
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension","id, name, number, shortnumber, dseq, fieldmapped, model.id, membermodel, issysdimension", builder.toArrays(), "dseq");

        dims.forEach(dim -> {
            Dimension dimension = Dimension.loadFromDynamicobject(dim);
            dimension.setModelId(modelId);
            dimensionByModel.add(dimension);
        });
        for (Dimension dimension:dimensionByModel ) {
            DynamicObjectCollection dimMembers = QueryServiceHelper.query(dimension.getMemberModel(),"id,number", new QFilter[]{new QFilter("dimension", "=", dimension.getId())});
            List<String> list = new ArrayList<>(16);
            for (DynamicObject dynamicObject:dimMembers) {
                list.add(dynamicObject.getString("number"));
            }
            allDimensionMem.put(dimension.getNumber(),list);
        }
        for (Map<String, String> map : members){
            if(!map.containsKey(SysDimensionEnum.AuditTrail.getNumber())){
                map.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
            }
            if(model.isEBByModel()){
                map.put(SysDimensionEnum.InternalCompany.getNumber(), "ICNone");
                map.put(SysDimensionEnum.Scenario.getNumber(), "NoScenario");
            }
            for (Map.Entry<String, List<String>> mapEntry:allDimensionMem.entrySet()
            ) {
                String value = map.get(mapEntry.getKey());
                if (value!=null&&!mapEntry.getValue().contains(value)) {
                    throw new KDBizException(ResManager.loadResFormat("维度%1不存在维度成员%2。", "BgControlServiceImpl_0", "epm-eb-mservice", mapEntry.getKey(), value));
                }
            }
        }
        types.add(BgControlSettingTypeEnum.MONTH.getNumber());
        return queryBalanceWithoutCentralized(modelId, members, types, hasSetQueryRule);
    }

    @Override
    public String queryBalance(final Long modelId, final List<Map<String, String>> members, final Collection<String> types) {

        if (modelId.longValue() == 0L || null == members || members.isEmpty()) {
            return null;
        }
        // Queries through QueryBalanceImpl with a ControlParameter directly, not through
        // IBgControlCaller.
        IControlParameter parameter = new ControlParameter();
        parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types));
        Collection<IBudgetBalance> balances = new QueryBalanceImpl(parameter).queryMemberBalance();
        String jsonStr = null;
        try {
            Collection<Map<String,Object>> tmpColls = new ArrayList<>(balances.size());
            for(IBudgetBalance balance : balances){
                tmpColls.add(balance.toMap());
            }
            jsonStr = JSONUtils.toString(tmpColls);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return jsonStr;
    }

    @SdkDeprecated
    public String queryBalance(final Long modelId, final List<Map<String, String>> members, final Collection<String> types, final Long businessModelId) {
        return queryBalance(modelId, members, types, false, businessModelId);
    }

    public String queryBalance(final Long modelId, final List<Map<String, String>> members, final Collection<String> types, final boolean hasQuerySetRule, final Long businessModelId) {
        // Fixes hasQueryActControlRule to false.
        return queryBalanceWithControlRule(modelId, members, types, hasQuerySetRule, false, businessModelId);
    }

    public String queryBalanceWithControlRule(final Long modelId, final List<Map<String, String>> members, final Collection<String> types, final boolean hasQuerySetRule, final boolean hasQueryActControlRule, final Long businessModelId) {
        // Same guard as the three-argument queryBalance: modelId is unboxed, and a zero id or
        // empty members return null.
        if (modelId.longValue() == 0L || null == members || members.isEmpty()) {
            return null;
        }

        // Unlike the other balance queries, this try covers the caller call as well, so any
        // exception there, not only IOException, becomes a KDBizException carrying just the
        // message.
        try{
            IBgControlCaller caller = new BgControlCallerImpl();
            Collection<IBudgetBalance> balances = caller.queryBalance(modelId, members, types, hasQuerySetRule, hasQueryActControlRule, businessModelId);
            Collection<Map<String,Object>> tmpColls = new ArrayList<>(balances.size());
            for(IBudgetBalance balance : balances){
                tmpColls.add(balance.toMap());
            }
            return JSONUtils.toString(tmpColls);
        }catch (Exception e){
            throw new KDBizException(e.getMessage());
        }
    }

    @SdkDeprecated
    public String queryBalanceWithoutCentralized(final Long modelId, final List<Map<String, String>> members, final Collection<String> types, final Boolean hasSetQueryRule) {

        if (modelId.longValue() == 0L || null == members || members.isEmpty()) {
            return null;
        }
        IControlParameter parameter = new ControlParameter();
        parameter.setQueryCentralized(false);
        parameter.setCalcParameter(new CalcMemberParameter(modelId, members, types, hasSetQueryRule));
        Collection<IBudgetBalance> balances = new QueryBalanceImpl(parameter).queryMemberBalance();
        String jsonStr = null;
        try {
            Collection<Map<String,Object>> tmpColls = new ArrayList<>(balances.size());
            for(IBudgetBalance balance : balances){
                tmpColls.add(balance.toMap());
            }
            jsonStr = JSONUtils.toString(tmpColls);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        return jsonStr;
    }

    @SdkDeprecated
    public void closeBudget(final String entityNumber, final String bizId, final String operationKey) {
        // Returns silently, with no caller created, if any of the three arguments is empty.
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId) || StringUtils.isEmpty(operationKey)) {
            return;
        }
        IBgControlCaller caller = new BgControlCallerImpl();
        caller.closeBudget(entityNumber, bizId, operationKey);
    }

    @Override
    public void reopenBudget(final String entityNumber, final String bizId, final String operation) {
        // Only the entity number and bizId are checked; operation is passed on as given.
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(bizId)) {
            return;
        }
        IBgControlCaller caller = new BgControlCallerImpl();
        caller.reopenBudget(entityNumber, bizId, operation);
    }

    @Override
    public boolean isControl(String entityNumber, Long orgUnitId) {
      // Each of these flag checks goes through getControlParam, so an empty entity number or a
      // null or zero org id throws instead of returning false.
      return BgContParamUtils.isControl(getControlParam(entityNumber, orgUnitId));
    }

    @Override
    public boolean isShowBalance(String entityNumber, Long orgUnitId) {
       return BgContParamUtils.isShowBalance(getControlParam(entityNumber, orgUnitId));
    }

    @Override
    public boolean isShowCheckMemPermission(String entityNumber, Long orgUnitId){
        return BgContParamUtils.isShowCheckMemPermission(getControlParam(entityNumber, orgUnitId));
    }

    @Override
    public boolean isShowBeyondMessage(String entityNumber, Long orgUnitId) {
        return BgContParamUtils.isShowBeyondMessage(getControlParam(entityNumber, orgUnitId));
    }

    @Override
    public boolean[] getControlParam(String entityNumber, Long orgUnitId) {
        if (StringUtils.isEmpty(entityNumber)) {
            throw new KDBizException("entityNumber is null.");
        }

        if (orgUnitId == null || orgUnitId.longValue() == 0L) {
            throw new KDBizException("orgUnitId is null.");
        }

        return BgContParamUtils.getManagerParam(entityNumber, orgUnitId);
    }


    @Override
    @Deprecated
    public void clearCentralizedCache(Long modelId) {
    }

    @Override
    @Deprecated
    public void clearCentralizedCache(Long modelId, Long dimensionId) {
    }

    @Override
    public JSONObject isBeyond(DynamicObject[] bizObjs, String operationKey) {
        IBgControlCaller call;
        String entityNumber;//单据编码
        Boolean showBeyondMessage = false;
        String typeNumber;
        IControlResult controlResult;
        JSONObject jsonObject ;

        for (DynamicObject obj : bizObjs) {
            call = new BgControlCallerImpl();
            entityNumber = EntityUtils.getEntityNumber(obj);
            controlResult = call.isBeyond(obj, operationKey);
            jsonObject = new JSONObject();

            // A document whose result is other than BEYOND, or BEYOND with neither cause, is
            // passed over and the loop continues.
            if(controlResult.getResult()== ControlResultEnum.BEYOND){
                List <IResultCause> causes = controlResult.getCause();
                showBeyondMessage = controlResult.getShowBeyondMessage();
                typeNumber = ControlMessageTypeEnum.BEYOND_BUDGET_TIP.getNumber();

                // BYOND is tested before PERMIT, so it wins when both appear. Example: causes
                // [PERMIT, BYOND] give canBeyond "false" and a message built from the BYOND cause
                // alone.
                if(causes.stream().anyMatch(c -> c.getCause() == ControlCauseEnum.BYOND)){
                    List <IResultCause> beyondCauses = causes.stream().filter(c -> c.getCause() == ControlCauseEnum.BYOND).collect(Collectors.toList());
                    jsonObject.put("message", BgControlUtils.getControlMessage(beyondCauses, entityNumber, showBeyondMessage, typeNumber));
                    // canBeyond is stored as the string "false" or "true", not as a boolean.
                    jsonObject.put("canBeyond", "false");
                    return jsonObject;
                }

                // Reached only when no BYOND cause exists; the message is built from PERMIT causes
                // only.
                if(causes.stream().anyMatch(c -> c.getCause() == ControlCauseEnum.PERMIT)){
                    List <IResultCause> permitCauses = causes.stream().filter(c -> c.getCause() == ControlCauseEnum.PERMIT).collect(Collectors.toList());
                    jsonObject.put("message", BgControlUtils.getControlMessage(permitCauses, entityNumber, showBeyondMessage, typeNumber));
                    jsonObject.put("canBeyond", "true");
                    return jsonObject;
                }
            }
        }
        return null;
    }

    @Override
    public String checkOperation(String entityNumber) {
        return OpBizRuleUtils.checkOperation(entityNumber);
    }

    /* 分录级释放预算接口 */
    @Override
    public void releaseBudget(String entityNumber, String bizId, String entryId) {
        IBgControlCaller caller = new BgControlCallerImpl();
        caller.releaseEntryBudget(entityNumber, bizId, entryId);
    }

    @Override
    public void budgetRollBack(String entityNumber, Set<String> bizIds) {
        IBgControlCaller caller = new BgControlCallerImpl();
        // Passes a null requestId to the caller's three-argument budgetRollBack.
        caller.budgetRollBack(entityNumber, bizIds, null);
    }

    /**
     * 业务单据预算回滚
     * @param entityNumber 单据标识
     * @param bizIds 业务表单ID
     * @param requestId 请求标识
     */
    @Override
    public void budgetRollBack(String entityNumber, Set<String> bizIds, String requestId) {
        IBgControlCaller caller = new BgControlCallerImpl();
        caller.budgetRollBack(entityNumber, bizIds, requestId);
    }

    @Override
    public void requestSuccess(String entityNumber, Set<String> bizIds) {
        IBgControlCaller caller = new BgControlCallerImpl();
        // Passes a null requestId, as the two-argument budgetRollBack does.
        caller.requestSuccess(entityNumber, bizIds, null);
    }

    @Override
    public void requestSuccess(String entityNumber, Set<String> bizIds, String requestId) {
        IBgControlCaller caller = new BgControlCallerImpl();
        caller.requestSuccess(entityNumber, bizIds, requestId);
    }

    @Override
    public  Set<String> getQueryField(String entityNumber) {
        // Calls queryFieldByDefault with the fixed flag arguments true and false.
        return QueryFieldByBill.queryFieldByDefault(entityNumber,true,false);
    }

    @Override
    public boolean isSimpleField(String entityNumber) {
        return QueryFieldByBill.isSimpleField(entityNumber);
    }

    @Override
    public List<Map<String,Object>> preDeductBudget(DynamicObject bizObj, String operationKey) {

        // Returns the caller's list as is, with no conversion.
        IBgControlCaller caller = new BgControlCallerImpl();
        return caller.preDeductBudget(bizObj,operationKey);
    }

    @Override
    public Map<String,Object> pluginOccupation(DynamicObject bizObj){
        IBgControlCaller caller = new BgControlCallerImpl();
        // Requests budget under the OCCUPATIONPLUGIN operation and returns the result's warning
        // map, not the control result.
        IControlResult result = caller.requestBudget(bizObj, ControlOperationEnum.OCCUPATIONPLUGIN.getNumber());
        Map<String, Object> warningResult = result.getWarningResult();
        // A null warning map becomes an empty HashMap, so the method does not return null.
        if(null== warningResult){
            warningResult = new HashMap<>();
        }
        // Rewrites values in place through setValue: "1" becomes true, "0" becomes false, and
        // other values stay. Example: {a:"1", b:"0", c:"2"} becomes {a:true, b:false, c:"2"}.
        for (Map.Entry<String, Object> entry : warningResult.entrySet() ) {
            if ("1".equals(entry.getValue())) {
                entry.setValue(true);
            } else if ("0".equals(entry.getValue())) {
                entry.setValue(false);
            }
        }
        return warningResult;
    }

    @Override
    public  Map<String,Object>  pluginExecute(DynamicObject bizObj){
        IBgControlCaller caller = new BgControlCallerImpl();
        // Same handling as pluginOccupation, but under the EXECUTEPLUGIN operation.
        IControlResult result = caller.requestBudget(bizObj, ControlOperationEnum.EXECUTEPLUGIN.getNumber());
        Map<String, Object> warningResult = result.getWarningResult();
        if(null== warningResult){
            warningResult = new HashMap<>();
        }
        for (Map.Entry<String, Object> entry : warningResult.entrySet() ) {
            if ("1".equals(entry.getValue())) {
                entry.setValue(true);
            } else if ("0".equals(entry.getValue())) {
                entry.setValue(false);
            }
        }
        return warningResult;
    }

    @Override
    public void  pluginReturn(String entityNumber, String bizId){
        IBgControlCaller caller = new BgControlCallerImpl();
        // Goes straight to the caller under RETURNPLUGIN, with no empty-argument check.
        caller.returnBudget(entityNumber,bizId,ControlOperationEnum.RETURNPLUGIN.getNumber());
    }

    @Override
    public void pluginClose(String entityNumber, String bizId){
        IBgControlCaller caller = new BgControlCallerImpl();
        // Calls the caller directly under CLOSEPLUGIN, so the empty-argument guard in this class's
        // closeBudget does not apply.
        caller.closeBudget(entityNumber,bizId,ControlOperationEnum.CLOSEPLUGIN.getNumber());
    }


}

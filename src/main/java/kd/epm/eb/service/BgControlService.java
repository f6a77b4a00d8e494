/*
 * Declares the budget-control calls that business modules make. A bill is named either by an
 * entity number plus a business id or by a loaded DynamicObject. Balance queries return a String
 * or an Object, and the control switches are read for an entity and an org unit. Rollback and
 * success calls work on sets of business ids, optionally with a request id.
 */
package kd.epm.eb.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The budget-control service offered to business modules: balances, control parameters, bill metadata, and
 * what bills take, give back and close.
 */
public interface BgControlService {

    /**
     * Names the bill by its entity number and business id instead of a loaded object, and returns
     * Object, so the result's concrete type is set by the implementation.
     */
    Object requestBudget(String entityNumber, String bizId, String operationKey);

    Object requestBudget(String entityNumber, String bizId, String operationKey, boolean isToJson);

    Object requestBudget(DynamicObject bizObj, String operationKey);

    /**
     * Differs from the DynamicObject overload of requestBudget only by the extra upstreamId
     * argument.
     */
    Object requestBudget1(DynamicObject bizObj, String operationKey, String upstreamId);

    Object specialBudget(DynamicObject bizObj, String operation);

    Object negativeBudget(DynamicObject bizObj, String operation);

    Object negativeBudget(String entityNumber, String bizId, String operation);

    void returnBudget(String entityNumber, String bizId, String operationKey);

    /**
     * Takes the bills as a list of plain maps instead of DynamicObjects.
     */
    Object queryBalanceWithMaps(List<Map<String, Object>> bizObjMaps);

    String queryBalance(DynamicObject bizObj);

    String queryBalance(String entityNumber, String bizId);

    String queryMemBalance(Long modelId, List<Map<String, String>> members);

    String queryMemBalance(Long modelId, List<Map<String, String>> members, Long bussinessModelId);

    String queryMemberBalance(Long modelId, List<Map<String, String>> members, Boolean hasSetQueryRule);

    /**
     * Unlike the other member balance queries, it also takes a collection of type names along with
     * the model and the members.
     */
    String queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types);

    void reopenBudget(String entityNumber, String bizId, String operation);

    boolean isControl(String entityNumber, Long orgUnitId);

    boolean isShowBalance(String entityNumber, Long orgUnitId);

    boolean isShowCheckMemPermission(String entityNumber, Long orgUnitId);

    boolean isShowBeyondMessage(String entityNumber, Long orgUnitId);

    boolean[] getControlParam(String entityNumber, Long orgUnitId);

    void clearCentralizedCache(Long modelId);

    void clearCentralizedCache(Long modelId, Long dimensionId);

    /**
     * Works on an array of bills at once and answers with a fastjson JSONObject instead of a
     * string.
     */
    JSONObject isBeyond(DynamicObject[] bizObjs, String operationKey);

    String checkOperation(String entityNumber);

    /**
     * Acts on one entry of a bill, named by entryId along with the business id.
     */
    void releaseBudget(String entityNumber, String bizId, String entryId);

    void budgetRollBack(String entityNumber, Set<String> bizIds);

    void budgetRollBack(String entityNumber, Set<String> bizIds, String requestId);

    void requestSuccess(String entityNumber, Set<String> bizIds);

    void requestSuccess(String entityNumber, Set<String> bizIds, String requestId);

    Set<String> getQueryField(String entityNumber);

    boolean isSimpleField(String entityNumber);

    List<Map<String, Object>> preDeductBudget(DynamicObject bizObj, String operationKey);

    Map<String, Object> pluginOccupation(DynamicObject bizObj);

    Map<String, Object> pluginExecute(DynamicObject bizObj);

    void pluginReturn(String entityNumber, String bizId);

    void pluginClose(String entityNumber, String bizId);
}

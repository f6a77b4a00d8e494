package kd.epm.eb.control;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlResult;

/**
 * The budget-control engine: balances of member rows and of bills, and what bills take, give back and close.
 */
public interface IBgControlCaller {

    IControlResult requestBudget(String entityNumber, String bizId, String operationKey);

    IControlResult requestBudget(DynamicObject bizObj, String operationKey);

    IControlResult requestBudget(DynamicObject bizObj, String operationKey, String upstreamId);

    /** Takes the bill's amounts without checking the balance. */
    IControlResult specialBudget(DynamicObject bizObj, String operation);

    /** Records the bill's amounts as negative ones (budget given back by a reversing bill). */
    IControlResult negativeBudget(DynamicObject bizObj, String operation);

    IControlResult negativeBudget(String entityNumber, String bizId, String operation);

    void returnBudget(String entityNumber, String bizId, String operationKey);

    void closeBudget(String entityNumber, String bizId, String operationKey);

    void reopenBudget(String entityNumber, String bizId, String operation);

    void releaseEntryBudget(String entityNumber, String bizId, String entryId);

    void budgetRollBack(String entityNumber, Set<String> bizIds, String requestId);

    void requestSuccess(String entityNumber, Set<String> bizIds, String requestId);

    IControlResult isBeyond(DynamicObject bizObj, String operationKey);

    List<Map<String, Object>> preDeductBudget(DynamicObject bizObj, String operationKey);

    Collection<IBudgetBalance> queryBalance(List<Map<String, Object>> bizObjMaps);

    Collection<IBudgetBalance> queryBalance(DynamicObject bizObj);

    Collection<IBudgetBalance> queryBalance(String entityNumber, String bizId);

    Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> members, Collection<String> types,
            boolean hasQuerySetRule, boolean hasQueryActControlRule, Long businessModelId);
}

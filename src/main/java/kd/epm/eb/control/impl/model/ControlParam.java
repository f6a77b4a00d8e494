package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONAware;

import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IControlParam;

/**
 * A member row of budget control as a bag of properties: BUDGET_MEMBER and REQ_MEMBER (dimension number to
 * member), PROP_VALUE (the bill's field values), AMOUNT (what the row asks for), ENTRY_ID (its bill entry).
 */
public class ControlParam implements IControlParam, JSONAware {
    public static final String BUDGET_MEMBER = "BUDGET_MEMBER";
    public static final String REQ_MEMBER = "REQ_MEMBER";
    public static final String PROP_VALUE = "PROP_VALUE";
    public static final String AMOUNT = "AMOUNT";
    public static final String ENTRY_ID = "ENTRY_ID";

    private final Map<String, Object> props = new HashMap<>();

    public ControlParam() {
        props.put(BUDGET_MEMBER, new LinkedHashMap<String, Member>());
        props.put(REQ_MEMBER, new LinkedHashMap<String, Member>());
        props.put(PROP_VALUE, new HashMap<String, Object>());
    }

    public Object get(String key) {
        return props.get(key);
    }

    public void put(String key, Object value) {
        props.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Member> getMembers(boolean budgetSide) {
        return (Map<String, Member>) props.get(budgetSide ? BUDGET_MEMBER : REQ_MEMBER);
    }

    public BigDecimal getAmount() {
        return (BigDecimal) props.get(AMOUNT);
    }

    @Override
    public Member getOrgUnit(boolean budgetSide) {
        return getMembers(budgetSide).get("Entity");
    }

    @Override
    public Member getAccount(boolean budgetSide) {
        return getMembers(budgetSide).get("Account");
    }

    @Override
    public Member getReqMember(String dimNumber) {
        return getMembers(false).get(dimNumber);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getPropValueMap() {
        return (Map<String, Object>) props.get(PROP_VALUE);
    }

    /** The budget-side member number of each dimension, and the amount when the row asks for one. */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        getMembers(true).forEach((dim, member) -> map.put(dim, member.getNumber()));
        if (getAmount() != null) {
            map.put("amount", getAmount());
        }
        return map;
    }

    /** In JSON (a control result's causes), the row as toMap() gives it. */
    @Override
    public String toJSONString() {
        return JSON.toJSONString(toMap());
    }
}

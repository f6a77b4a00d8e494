package kd.epm.eb.control.face;

import java.util.Map;

import kd.epm.eb.common.model.Member;

/**
 * One member row of budget control: the members it is checked on (the budget side) and the members it was asked
 * with (the request side), with the values of the bill fields it came from.
 */
public interface IControlParam {

    Member getOrgUnit(boolean budgetSide);

    Member getAccount(boolean budgetSide);

    /** The request-side member of the dimension. */
    Member getReqMember(String dimNumber);

    /** The bill's registered field values by field name (empty for a row not taken from a bill). */
    Map<String, Object> getPropValueMap();

    Map<String, Object> toMap();
}

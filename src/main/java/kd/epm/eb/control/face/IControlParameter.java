package kd.epm.eb.control.face;

import kd.epm.eb.control.impl.CalcMemberParameter;

/**
 * What a balance query is asked: the member rows and types, and whether centralized control applies.
 */
public interface IControlParameter {

    void setCalcParameter(CalcMemberParameter parameter);

    CalcMemberParameter getCalcParameter();

    /** With centralized control (the default), a row is checked at the org whose setting pools its subtree. */
    void setQueryCentralized(boolean queryCentralized);

    boolean isQueryCentralized();
}

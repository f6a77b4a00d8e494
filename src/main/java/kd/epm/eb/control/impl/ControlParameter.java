/*
 * Holds the query a QueryBalanceImpl answers: the member rows and types, and the centralized flag
 * it reads for every row.
 */
package kd.epm.eb.control.impl;

import kd.epm.eb.control.face.IControlParameter;

public class ControlParameter implements IControlParameter {
    private CalcMemberParameter calcParameter;
    /**
     * Starts true, so a row under a centralized setting is checked at that setting's org unless a
     * caller turns this off.
     */
    private boolean queryCentralized = true;

    @Override
    public void setCalcParameter(CalcMemberParameter parameter) {
        this.calcParameter = parameter;
    }

    @Override
    public CalcMemberParameter getCalcParameter() {
        return calcParameter;
    }

    @Override
    public void setQueryCentralized(boolean queryCentralized) {
        this.queryCentralized = queryCentralized;
    }

    @Override
    public boolean isQueryCentralized() {
        return queryCentralized;
    }
}

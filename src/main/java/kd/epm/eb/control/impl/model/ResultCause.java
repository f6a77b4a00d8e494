/*
 * Pairs a row past its balance with its cause. It is built only through the factory, which picks
 * the cause from whether the row's setting lets it go beyond.
 */
package kd.epm.eb.control.impl.model;

import kd.epm.eb.control.eums.ControlCauseEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IResultCause;

/**
 * A row past its balance: refused, or let through when its setting allows it.
 */
public class ResultCause implements IResultCause {
    private final ControlCauseEnum cause;
    private final IControlParam param;

    private ResultCause(ControlCauseEnum cause, IControlParam param) {
        this.cause = cause;
        this.param = param;
    }

    public static IResultCause createFromControlParam(IControlParam param, boolean canBeyond) {
        // A row that may go beyond is recorded as PERMIT; otherwise it is recorded as BYOND.
        return new ResultCause(canBeyond ? ControlCauseEnum.PERMIT : ControlCauseEnum.BYOND, param);
    }

    @Override
    public ControlCauseEnum getCause() {
        return cause;
    }

    @Override
    public IControlParam getParam() {
        return param;
    }
}

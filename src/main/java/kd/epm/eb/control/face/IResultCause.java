package kd.epm.eb.control.face;

import kd.epm.eb.control.eums.ControlCauseEnum;

/**
 * Why a row did not pass: the row's balance and the amount it asked for.
 */
public interface IResultCause {

    ControlCauseEnum getCause();

    IControlParam getParam();
}

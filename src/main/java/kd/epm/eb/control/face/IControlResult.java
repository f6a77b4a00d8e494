package kd.epm.eb.control.face;

import java.util.List;
import java.util.Map;

import kd.epm.eb.control.eums.ControlResultEnum;

/**
 * The outcome of a control operation on a bill.
 */
public interface IControlResult {

    ControlResultEnum getResult();

    List<IResultCause> getCause();

    Boolean getShowBeyondMessage();

    /** Flags ("1"/"0") for a plugin operation's warnings; null when there are none. */
    Map<String, Object> getWarningResult();
}

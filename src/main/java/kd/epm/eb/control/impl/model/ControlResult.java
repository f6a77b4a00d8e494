/*
 * Collects a bill's control outcome: the result, the causes of rows past their balance, and
 * warning flags kept in step with the result by setResult. The result starts as SUCCESS, and the
 * flag map stays empty until setResult is first called.
 */
package kd.epm.eb.control.impl.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlResult;
import kd.epm.eb.control.face.IResultCause;

public class ControlResult implements IControlResult {
    private ControlResultEnum result = ControlResultEnum.SUCCESS;
    private final List<IResultCause> causes = new ArrayList<>();
    private final boolean showBeyondMessage;
    private final Map<String, Object> warningResult = new HashMap<>();

    public ControlResult(boolean showBeyondMessage) {
        this.showBeyondMessage = showBeyondMessage;
    }

    @Override
    public ControlResultEnum getResult() {
        return result;
    }

    public void setResult(ControlResultEnum result) {
        this.result = result;
        // BEYOND gives beyond "1" and control "1"; SUCCESS gives "0" and "1"; NOCONTROL gives "0"
        // and "0".
        warningResult.put("beyond", result == ControlResultEnum.BEYOND ? "1" : "0");
        warningResult.put("control", result == ControlResultEnum.NOCONTROL ? "0" : "1");
    }

    @Override
    public List<IResultCause> getCause() {
        return causes;
    }

    @Override
    public Boolean getShowBeyondMessage() {
        return showBeyondMessage;
    }

    @Override
    public Map<String, Object> getWarningResult() {
        return warningResult;
    }
}

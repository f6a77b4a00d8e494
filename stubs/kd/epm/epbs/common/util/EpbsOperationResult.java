// Stand-in for the EPM basic services' result of a call: success, a message and the data.
package kd.epm.epbs.common.util;

public class EpbsOperationResult<T> {
    private boolean success;
    private String msg;
    private T data;

    public EpbsOperationResult() {
    }

    public EpbsOperationResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public EpbsOperationResult(boolean success, String msg, T data) {
        this(success, msg);
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }
}

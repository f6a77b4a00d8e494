// Stand-in for the platform's web API envelope: success flag, message, error code and data.
package kd.bos.entity.api;

public class ApiResult {
    private boolean success = true;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.setData(data);
        return r;
    }

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.setSuccess(false);
        r.setMessage(message);
        return r;
    }

    public static ApiResult ex(Throwable e) {
        ApiResult r = fail(e.getMessage());
        r.setErrorCode(e.getClass().getSimpleName());
        return r;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}

package kd.epm.eb.common.openapi.entity;

import kd.bos.entity.api.ApiResult;

/**
 * The results of the product's open APIs.
 */
public class EBApiResult {

    public static ApiResult success(Object data) {
        return ApiResult.success(data);
    }

    /** A failed result carrying the message shown to the caller. */
    public static ApiResult fail(String message) {
        return ApiResult.fail(message);
    }
}

package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;

/**
 * The current user.
 */
public class UserUtils {

    /** The id of the user of the current request. */
    public static Long getUserId() {
        return Long.valueOf(RequestContext.get().getUserId());
    }
}

package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;

/**
 * The user a request's permissions are checked for; it travels in a serialized request object.
 */
public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}

package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;

/**
 * The user a request's permissions are checked for; it travels in a serialized request object.
 */
public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;

    public UserInfo(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}

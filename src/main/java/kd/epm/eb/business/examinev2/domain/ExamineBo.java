package kd.epm.eb.business.examinev2.domain;

import java.io.Serializable;

/**
 * A cross-check to run: the id of its eb_examine row.
 */
public class ExamineBo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}

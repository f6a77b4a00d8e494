package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * Constants of the product's forms and tables.
 */
public class BgFormConstant {
    /** The database route of the product's tables. */
    public static final DBRoute DBROUTE = DBRoute.of("epm");
}

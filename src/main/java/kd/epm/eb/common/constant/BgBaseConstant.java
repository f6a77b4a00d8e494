package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * Constants of the product: the route of its database.
 */
public class BgBaseConstant {
    public static final DBRoute epm = DBRoute.of("epm");
}

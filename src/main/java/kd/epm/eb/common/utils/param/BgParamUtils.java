package kd.epm.eb.common.utils.param;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The product's system parameters, kept in t_eb_bgparam by number.
 */
public class BgParamUtils {

    /** True when the parameter is set to "1" or "true"; false when it is off or not set. */
    public static boolean loadBooleanParam(String key) {
        try (DataSet ds = DB.queryDataSet("loadBooleanParam", DBRoute.of("epm"),
                "select fvalue from t_eb_bgparam where fnumber = ?", new Object[]{key})) {
            if (!ds.hasNext()) {
                return false;
            }
            String value = ds.next().getString("fvalue");
            return "1".equals(value) || "true".equalsIgnoreCase(value);
        }
    }
}

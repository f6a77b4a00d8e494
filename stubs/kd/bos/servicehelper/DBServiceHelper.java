// Stand-in for the platform's id service: ids from one sequence of the stand-in database.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        try (DataSet ds = DB.queryDataSet("id", DBRoute.of("sys"), "select next value for seq_global_id as id", null)) {
            return ds.next().getLong("id");
        }
    }
}

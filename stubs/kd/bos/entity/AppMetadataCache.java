// Stand-in for the platform's app metadata cache: reads the app by its number from the app table on each call.
package kd.bos.entity;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {

    /** The app of that number, or null when there is none. */
    public static AppInfo getAppInfo(String appNumber) {
        try (DataSet apps = DB.queryDataSet("app", DBRoute.of("meta"), "select fid from t_meta_bizapp where fnumber = ?",
                new Object[]{appNumber})) {
            return apps.hasNext() ? new AppInfo(apps.next().getString("fid")) : null;
        }
    }
}

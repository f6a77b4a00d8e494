// Stand-in for the platform host: opens the database, runs the schemas, loads the data, sets the request context, starts the app.
package kd.bos.host;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

public class Platform {
    public static final String TENANT = "default";
    public static final String ACCOUNT = "default";
    private static final AtomicInteger MEMORY_DBS = new AtomicInteger();

    /**
     * Starts the host on a database: a new one in memory when dbFile is null, else the file's, kept between runs.
     * Schemas and data files go only into a database that has no tables yet.
     */
    public static void start(String dbFile, List<String> dataFiles, String userNumber) {
        // the database stays open while the app's background tasks finish at exit
        DB.init(dbFile == null ? "jdbc:h2:mem:epm" + MEMORY_DBS.incrementAndGet() + ";DB_CLOSE_DELAY=-1;DB_CLOSE_ON_EXIT=FALSE"
                : "jdbc:h2:file:" + new File(dbFile).getAbsolutePath() + ";DB_CLOSE_ON_EXIT=FALSE;WRITE_DELAY=0");
        DBRoute sys = DBRoute.of("sys");
        if (!DB.exitsTable(sys, "t_bos_user")) {
            DB.runScript("classpath:/db/platform.sql");
            DB.runScript("classpath:/db/epm-eb.sql");
            for (String file : dataFiles) {
                DB.runScript(new File(file).getAbsolutePath());
            }
            // types read meanwhile (by the threads of an app started before, on a new database) had no tables yet
            EntityMetadataCache.clear();
        }
        String sql = userNumber == null ? "select fid from t_bos_user order by fid"
                : "select fid from t_bos_user where fnumber = ?";
        try (DataSet users = DB.queryDataSet("user", sys, sql, userNumber == null ? null : new Object[]{userNumber})) {
            if (!users.hasNext()) {
                throw new IllegalArgumentException("no user " + (userNumber == null ? "in the data" : userNumber));
            }
            Row user = users.next();
            RequestContext.setGlobal(new RequestContext(user.getString("fid"), TENANT, ACCOUNT));
        }
        new kd.epm.eb.service.olap.EpmAppStarter().start();
    }
}

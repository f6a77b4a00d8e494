package kd.bos.host;

import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.thread.EpmThreadPools;

/** Starts the host on a new in-memory database with the schemas and the sample data, as the runner does. */
public final class TestPlatform {

    private TestPlatform() {
    }

    /** Runs one command of the host runner on a new database with the sample data. */
    public static Object run(String... command) throws Exception {
        String[] args = new String[command.length + 2];
        args[0] = "--data";
        args[1] = "stubs/data/sample.sql";
        System.arraycopy(command, 0, args, 2, command.length);
        return HostRunner.run(args);
    }

    public static void start() {
        // the model caches an earlier start loads in the background would read the new database half-filled
        ThreadPoolExecutor pool = (ThreadPoolExecutor) EpmThreadPools.CommPools;
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            LockSupport.parkNanos(10_000_000L);
        }
        Platform.start(null, Collections.singletonList("stubs/data/sample.sql"), null);
        // the models as this database holds them, not as the tests before, on other databases, left them
        ModelCacheContext.remove();
        for (DynamicObject model : QueryServiceHelper.query("epm_model", "id", null)) {
            ModelCacheContext.getOrCreate(model.getLong("id"), true);
        }
    }
}

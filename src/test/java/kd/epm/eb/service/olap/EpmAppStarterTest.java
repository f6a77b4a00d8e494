/*
 * Starts the app through a runner command and then checks what the start left behind. The call
 * resolves model number M01 to id 1, the stderr log shows the model cache load, a thread named
 * eb-task-manager is alive, the permission item map holds a known key, and the model cache
 * resolves member E0101.
 */
package kd.epm.eb.service.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.host.TestPlatform;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.EBPermissionUtils;

class EpmAppStarterTest {

    /** A runner command starts the app first: the caches load on the pool, the task manager's worker runs. */
    @Test
    void runnerStartsTheAppAndTheModelCacheServesTheSampleModel() throws Exception {
        // The real stderr is kept so the finally block can put it back; the log is captured in
        // memory, and the auto-flushing PrintStream makes each write visible to the polling loop
        // at once.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            Object modelId = TestPlatform.run("call", "ModelServiceHelper",
                    "getModelIdByShowNumber", "M01");
            assertEquals(1L, modelId);
            // The cache loads on a pool after the call returns, so this polls up to 100 times at
            // 100 ms, about 10 seconds, and stops early once the line appears. A timeout falls
            // through to the assertion below, which also checks the dimension count.
            for (int i = 0; i < 100 && !log.toString("UTF-8").contains("model cache loaded: EB_M01"); i++) {
                Thread.sleep(100);
            }
            assertTrue(log.toString("UTF-8").contains("ModelInitUtils - model cache loaded: EB_M01, 14 dimensions"));
        } finally {
            // Restored even when an assertion fails, so later tests write to the real stderr.
            System.setErr(err);
        }
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "eb-task-manager".equals(t.getName())));
        assertTrue(EBPermissionUtils.getInstance().getPermItem().getPermItemsMap().containsKey("47150e89000000ac"));
        // Uses model id 1, the value the runner call returned above.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(1L);
        assertEquals(1103L, cache.getMember("Entity", 0L, "E0101").getId());
        ModelCacheContext.remove();
    }
}

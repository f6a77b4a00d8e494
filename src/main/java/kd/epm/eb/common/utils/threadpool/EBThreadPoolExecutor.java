package kd.epm.eb.common.utils.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A thread pool of the product's background work. When the process exits, the tasks already given to it are
 * finished first, so that work handed back to a caller as submitted (a version copy) is not cut off.
 */
public class EBThreadPoolExecutor extends ThreadPoolExecutor {
    private static final Log log = LogFactory.getLog(EBThreadPoolExecutor.class);

    public EBThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
                new ThreadFactoryBuilder().setNameFormat("eb-pool-%d").build());
        Runtime.getRuntime().addShutdownHook(new Thread(this::finishOnExit));
    }

    private void finishOnExit() {
        shutdown();
        try {
            if (!awaitTermination(1, TimeUnit.HOURS)) {
                log.warn("background tasks still running at exit");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

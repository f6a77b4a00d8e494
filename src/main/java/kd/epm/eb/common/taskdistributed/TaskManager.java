package kd.epm.eb.common.taskdistributed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The task manager: one worker thread for the product's distributed tasks, started with the app.
 */
public class TaskManager {
    private static final Log log = LogFactory.getLog(TaskManager.class);
    private static final TaskManager INSTANCE = new TaskManager();

    private ThreadPoolExecutor worker;

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        return INSTANCE;
    }

    /** Starts the worker; once started, later calls do nothing. */
    public synchronized void start() {
        if (worker != null) {
            return;
        }
        worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                new ThreadFactoryBuilder().setNameFormat("eb-task-manager").build());
        worker.prestartCoreThread();
        log.info("task manager started");
    }
}

package kd.epm.eb.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * The product's shared thread pools.
 */
public class EpmThreadPools {

    /** Common background work, such as loading the model caches when the app starts. */
    public static final ExecutorService CommPools = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()),
            new ThreadFactoryBuilder().setNameFormat("epm-comm-%d").build());
}

package com.reyun.solar.engine.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared background executor.
 */
public final class ExecutorManager {

    // Cached threads, so a blocking fetch never holds up the tasks queued behind it.
    private static final ExecutorService COMMON_EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "SolarEngine-common");
        thread.setDaemon(true);
        return thread;
    });

    private ExecutorManager() {
    }

    public static void executorCommon(Runnable runnable) {
        COMMON_EXECUTOR.execute(runnable);
    }
}

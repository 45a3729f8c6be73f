package com.reyun.solar.engine.identifier.gaid.future;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs callables one at a time on a single named thread.
 */
public class SingleThreadFutureScheduler {

    private final ScheduledExecutorService scheduler;

    public SingleThreadFutureScheduler(String threadName, boolean daemon) {
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(daemon);
            return thread;
        });
    }

    public <V> Future<V> scheduleFutureWithReturn(Callable<V> callable, long delayMillis) {
        return scheduler.schedule(callable, delayMillis, TimeUnit.MILLISECONDS);
    }
}

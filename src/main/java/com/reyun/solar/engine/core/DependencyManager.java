package com.reyun.solar.engine.core;

import com.reyun.solar.engine.identifier.gaid.future.SingleThreadFutureScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Tracks which named dependencies (such as "gaid") are ready and runs what waits on them.
 */
public class DependencyManager {

    private final Set<String> readyDependencies = new HashSet<>();
    private final List<Waiter> waiters = new ArrayList<>();
    private final SingleThreadFutureScheduler delayScheduler =
            new SingleThreadFutureScheduler("SolarEngine-dependency", true);

    /**
     * Marks the dependency ready and runs, on this thread, every waiter whose dependencies are
     * all ready now.
     */
    public void noticeDependencyReady(String name) {
        List<Runnable> released = new ArrayList<>();
        synchronized (this) {
            if (!readyDependencies.add(name)) {
                return;
            }
            for (Iterator<Waiter> iterator = waiters.iterator(); iterator.hasNext(); ) {
                Waiter waiter = iterator.next();
                if (readyDependencies.containsAll(waiter.names)) {
                    iterator.remove();
                    released.add(waiter.runnable);
                }
            }
        }
        for (Runnable runnable : released) {
            runnable.run();
        }
    }

    /**
     * Marks the dependency ready after delayMillis, unless it is marked sooner.
     */
    public void noticeDependencyReady(String name, long delayMillis) {
        delayScheduler.scheduleFutureWithReturn(() -> {
            noticeDependencyReady(name);
            return null;
        }, delayMillis);
    }

    /**
     * Runs the runnable once all named dependencies are ready: at once on this thread if they
     * already are, otherwise on the thread that marks the last of them.
     */
    public void waitForDependencies(Runnable runnable, String... names) {
        synchronized (this) {
            if (!readyDependencies.containsAll(Arrays.asList(names))) {
                waiters.add(new Waiter(new HashSet<>(Arrays.asList(names)), runnable));
                return;
            }
        }
        runnable.run();
    }

    private static final class Waiter {
        final Set<String> names;
        final Runnable runnable;

        Waiter(Set<String> names, Runnable runnable) {
            this.names = names;
            this.runnable = runnable;
        }
    }
}

/*
 * Unit tests of DependencyManager's release rules, run without the Android runtime.
 */
package com.reyun.solar.engine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DependencyManagerTest {

    @Test
    public void waiterRunsOnceWhenAllItsDependenciesAreReady() {
        DependencyManager manager = new DependencyManager();
        AtomicInteger runs = new AtomicInteger();
        manager.waitForDependencies(runs::incrementAndGet, "gaid", "google_install_referrer");

        // With one of two names ready the waiter does not run. The second notice runs it, and
        // repeating that notice does not run it again.
        manager.noticeDependencyReady("gaid");
        assertEquals(0, runs.get());
        manager.noticeDependencyReady("google_install_referrer");
        manager.noticeDependencyReady("google_install_referrer");
        assertEquals(1, runs.get());
        // A waiter whose names are all ready already runs at once, inside the call.
        manager.waitForDependencies(runs::incrementAndGet, "gaid");
        assertEquals(2, runs.get());
    }

    @Test
    public void delayedNoticeReleasesAfterItsDelay() throws InterruptedException {
        DependencyManager manager = new DependencyManager();
        CountDownLatch released = new CountDownLatch(1);
        manager.waitForDependencies(released::countDown, "meta_install_referrer");

        // The delayed overload does not release at once: the count is still 1 right after the
        // call, and the latch is then awaited for up to 5 s.
        manager.noticeDependencyReady("meta_install_referrer", 50L);
        assertEquals(1, released.getCount());
        assertTrue(released.await(5, TimeUnit.SECONDS));
    }
}

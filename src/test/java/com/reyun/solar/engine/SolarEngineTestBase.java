/*
 * Base for SDK tests run under Robolectric. Subclasses call SolarEngine.init themselves and use
 * await, awaitReady and isReady to wait for the dependencies that init's background fetches
 * release.
 */
package com.reyun.solar.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.referrer.InstallReferrerManager;
import com.reyun.solar.engine.utils.AmaZonManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Starts each test with fresh SDK singletons, and ends it only after the background fetches that
 * SolarEngine.init started have released their dependencies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SolarEngineTestBase {

    protected Application app;

    @Before
    public void resetSingletons() {
        app = RuntimeEnvironment.getApplication();
        // SolarEngine's instance is cleared through reflection, while the two manager singleton
        // fields are assigned directly.
        ReflectionHelpers.setStaticField(SolarEngine.class, "instance", null);
        AmaZonManager.amaZonManager = null;
        InstallReferrerManager.referrerManager = null;
    }

    @After
    public void awaitFetches() {
        if (SolarEngine.getInstance().getContext() != null) {
            // Waiting on a name that is never released fails the test here, after await's
            // 20-second limit.
            awaitReady("gaid", "google_install_referrer", "meta_install_referrer");
        }
    }

    /** Idles the main looper, which delivers service connections, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        // The deadline is 20 seconds; on a timeout the loop ends and the final assertion fails the
        // test instead of hanging. The 5 ms sleep lets background fetch threads run between idles.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure.
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static void awaitReady(String... names) {
        AtomicBoolean ready = new AtomicBoolean();
        // The callback only sets the flag; await idles the looper until the flag is set.
        SolarEngine.getInstance().getDependencyManager().waitForDependencies(() -> ready.set(true), names);
        await(ready::get);
    }

    protected static boolean isReady(String name) {
        AtomicBoolean ready = new AtomicBoolean();
        // There is no idling or waiting here: the result is true only if waitForDependencies runs
        // the callback before it returns, which happens when the name is already ready.
        SolarEngine.getInstance().getDependencyManager().waitForDependencies(() -> ready.set(true), name);
        return ready.get();
    }
}

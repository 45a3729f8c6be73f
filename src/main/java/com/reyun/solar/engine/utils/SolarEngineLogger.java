package com.reyun.solar.engine.utils;

import android.util.Log;

/**
 * Writes the SDK's logs to android.util.Log. Debug lines are written only while debug logging is
 * on; errors are always written.
 */
public final class SolarEngineLogger {

    private static volatile boolean debug = false;

    private SolarEngineLogger() {
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void debug(String tag, String msg, Throwable throwable) {
        if (debug) {
            Log.d(tag, msg, throwable);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}

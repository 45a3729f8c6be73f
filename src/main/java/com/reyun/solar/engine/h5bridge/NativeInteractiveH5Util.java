package com.reyun.solar.engine.h5bridge;

import com.reyun.solar.engine.utils.SolarEngineLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the latest native values for H5 pages.
 */
public class NativeInteractiveH5Util {

    public static final String TAG = "NativeInteractiveH5Util";

    public static final Map<String, String> JS_DATA = new ConcurrentHashMap<>();

    public static void notifyJsDataChange(String key, String value) {
        JS_DATA.put(key, value);
        SolarEngineLogger.debug(TAG, "notifyJsDataChange key:" + key + " value:" + value);
    }
}

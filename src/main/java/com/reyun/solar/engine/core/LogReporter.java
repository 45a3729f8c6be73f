package com.reyun.solar.engine.core;

import com.reyun.solar.engine.utils.SolarEngineLogger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds one internal log record (a code and key-value pairs) and writes it to the SDK's log.
 */
public class LogReporter {

    public static final String TAG = "LogReporter";

    private final int code;
    private final Map<String, Object> values = new LinkedHashMap<>();

    private LogReporter(int code) {
        this.code = code;
    }

    public static LogReporter createLogReporter(int code) {
        return new LogReporter(code);
    }

    public LogReporter with(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public void track() {
        SolarEngineLogger.debug(TAG, "code:" + code + " " + values);
    }
}

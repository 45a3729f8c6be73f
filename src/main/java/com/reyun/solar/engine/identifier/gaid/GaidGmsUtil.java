/*
 * Fetches the Google advertising ID via GooglePlayServicesClient on an ExecutorManager thread,
 * retrying up to maxGetTimes with a timeout that grows on each attempt. getGaidByGms only queues
 * fetchGmsGaidAndNotify. That method loops, reports each exception as a log event, and finally
 * calls the listener with a GaidInfo tagged getType "1" or with an empty failure message.
 */
package com.reyun.solar.engine.identifier.gaid;

import android.content.Context;
import android.os.SystemClock;

import com.reyun.solar.engine.core.LogReporter;
import com.reyun.solar.engine.utils.ExecutorManager;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SolarEngineLogger;

/**
 * 获取GAID工具类
 */
public class GaidGmsUtil {
    public static final String TAG = "GaidUtil";

    public final Context context;
    public final int maxGetTimes;
    /**
     * Multiplied in place on each attempt, so a 1000 ms start gives 1000, 2000 and 6000 ms over
     * three attempts, and the grown value remains on the instance.
     */
    public long getGaidTimeout;

    public GaidGmsUtil(Context context, int maxGetTimes, long getGaidTimeout) {
        this.context = context;
        this.maxGetTimes = maxGetTimes;
        this.getGaidTimeout = getGaidTimeout;
    }

    public void getGaidByGms(OnGetGaidListener gaidListener) {
        ExecutorManager.executorCommon(() -> fetchGmsGaidAndNotify(gaidListener));
    }

    private void fetchGmsGaidAndNotify(OnGetGaidListener gaidListener) {
        SolarEngineLogger.debug(TAG, "getGaidByGms start get GAID.");
        long currentTimeDuration = 0;
        final long startTime = SystemClock.elapsedRealtime();
        boolean isGaidLimit = false;

        int getTimes;
        String gaid = "";
        for (getTimes = 1; getTimes <= maxGetTimes; getTimes++) {
            // The try covers a single attempt, so an exception ends only that attempt and the loop
            // continues.
            try {
                getGaidTimeout = getGaidTimeout * getTimes;
                SolarEngineLogger.debug(TAG, "getGaidByGms 第" + getTimes + "次获取 getGaidTimeout:"
                        + getGaidTimeout + " maxGetTimes:" + maxGetTimes);
                final long startCurrentTime = SystemClock.elapsedRealtime();
                // A null result would throw a NullPointerException on the next line, and the catch
                // handles it like any other failure.
                final GooglePlayServicesClient.GooglePlayServicesInfo googlePlayServicesInfo =
                        GooglePlayServicesClient.getGooglePlayServicesInfo(context, getGaidTimeout);
                // True when tracking is off; it becomes isGaidLimit.
                final boolean isTrackingLimited = !googlePlayServicesInfo.isTrackingEnabled();
                final String gpsAdid = googlePlayServicesInfo.getGpsAdid();
                if (Objects.isNotEmpty(gpsAdid)) {
                    currentTimeDuration = SystemClock.elapsedRealtime() - startCurrentTime;
                    isGaidLimit = isTrackingLimited;
                    gaid = gpsAdid;
                    SolarEngineLogger.debug(TAG, "getGaidByGms 第" + getTimes + "次获取 获取完成 获取时间:"
                            + currentTimeDuration + " gaid:" + gaid);
                    // getTimes stays at the successful attempt number because the loop exits
                    // before incrementing.
                    break;
                }
            } catch (Exception e) {
                SolarEngineLogger.debug(TAG, "getGaidByGms err", e);
                // Each failed attempt sends its own 20020 log event, so three failures produce
                // three events.
                LogReporter.createLogReporter(20020)
                        .with("record_msg", e.toString())
                        .with("function_name", "getGaidByGms")
                        .track();
            }
        }

        // An empty gaid after all attempts, including when maxGetTimes is zero or less, leads to
        // onGetFailed with an empty message.
        if (Objects.isNotEmpty(gaid)) {
            GaidInfo gaidInfo = new GaidInfo();
            gaidInfo.gaid = gaid;
            gaidInfo.isGaidLimit = isGaidLimit;
            gaidInfo.isGaidLimitDesc = gaidInfo.isGaidLimit ? "open" : "close";
            gaidInfo.allDuration = SystemClock.elapsedRealtime() - startTime;
            gaidInfo.currentTimeDuration = currentTimeDuration;
            gaidInfo.getTimes = getTimes;
            gaidInfo.getType = "1";
            if (Objects.isNotNull(gaidListener)) {
                gaidListener.onGetSuccess(gaidInfo);
            }
        } else {
            if (Objects.isNotNull(gaidListener)) {
                gaidListener.onGetFailed("");
            }
        }
    }

}

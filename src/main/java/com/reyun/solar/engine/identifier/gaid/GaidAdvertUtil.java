/*
 * Fetches the Google advertising ID through the Play Services ads identifier client, off the
 * caller's thread and with retries. getGaidByAdvert first checks that the client class can be
 * loaded, then hands fetchGaidAndNotify to ExecutorManager. Each attempt runs fetchAdvertInfo on a
 * lazily created scheduler and waits at most the current timeout. The retry loop grows the
 * getGaidTimeout field in place. The listener then receives either a filled GaidInfo tagged with
 * getType "2" or a failure with an empty message.
 */
package com.reyun.solar.engine.identifier.gaid;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.reyun.solar.engine.identifier.gaid.future.SingleThreadFutureScheduler;
import com.reyun.solar.engine.utils.ExecutorManager;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 获取GAID工具类
 */
public class GaidAdvertUtil {
    public static final String TAG = "GaidUtil";

    public final Context context;
    public final int maxGetTimes;
    /**
     * Not final because each retry multiplies it in place, and the grown value remains for later
     * calls on the same instance.
     */
    public long getGaidTimeout;

    /**
     * Created on first use by runSyncInPlayAdIdSchedulerWithTimeout; volatile so the
     * double-checked creation publishes a fully built scheduler to other threads.
     */
    public volatile SingleThreadFutureScheduler playAdIdScheduler = null;

    public GaidAdvertUtil(Context context, int maxGetTimes, long getGaidTimeout) {
        this.context = context;
        this.maxGetTimes = maxGetTimes;
        this.getGaidTimeout = getGaidTimeout;
    }

    /**
     * 检测第三方AdvertisingIdClient类
     */
    private boolean hasAdvertClazz() {
        // Any Throwable from the static field read below, including a class-loading error, makes
        // the check return false.
        try {
            // 访问该类的静态字段,类不存在时抛出异常
            int fieldValue = AdvertisingIdClient.a;
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * 通过advert方式获取gaid
     */
    public void getGaidByAdvert(OnGetGaidListener gaidListener) {
        SolarEngineLogger.debug(TAG, "getGaidByAdvert start get GAID.");
        // Without the client class the listener is told synchronously on the calling thread, and
        // nothing is queued.
        if (!hasAdvertClazz()) {
            if (gaidListener != null) {
                gaidListener.onGetFailed("no advertClazz");
            }
            return;
        }
        // From here on, listener callbacks run on the executor's thread, not the caller's.
        ExecutorManager.executorCommon(() -> fetchGaidAndNotify(gaidListener));
    }

    /**
     * 使用AdvertisingIdClient类获取GAID
     */
    private void fetchGaidAndNotify(OnGetGaidListener gaidListener) {
        String gaid = "";
        boolean isGaidLimit = false;
        long currentTimeDuration = 0;
        final long startTime = SystemClock.elapsedRealtime();

        int getTimes;
        for (getTimes = 1; getTimes <= maxGetTimes; getTimes++) {
            // The timeout is multiplied cumulatively: starting at 1000 ms with maxGetTimes 3, the
            // attempts wait 1000, 2000 and then 6000 ms. If maxGetTimes is zero or less the loop
            // never runs and the failure callback fires.
            getGaidTimeout = getGaidTimeout * getTimes;
            SolarEngineLogger.debug(TAG, "getGaidByAdvert 第" + getTimes + "次获取 getGaidTimeout:"
                    + getGaidTimeout + " maxGetTimes:" + maxGetTimes);
            final long startCurrentTime = SystemClock.elapsedRealtime();

            // Null means a timeout, an exception or no ID, and the loop then tries again with the
            // larger timeout.
            GaidInfo gaidInfo = getGaidInfoWithTimeout(context, getGaidTimeout);
            if (Objects.isNotNull(gaidInfo) && Objects.isNotEmpty(gaidInfo.gaid)) {
                gaid = gaidInfo.gaid;
                isGaidLimit = gaidInfo.isGaidLimit;
                currentTimeDuration = SystemClock.elapsedRealtime() - startCurrentTime;
                SolarEngineLogger.debug(TAG, "getGaidByAdvert 第" + getTimes + "次获取 获取完成 获取时间:"
                        + currentTimeDuration + " gaid:" + gaid);
                // Breaking before the increment keeps getTimes equal to the successful attempt
                // number, which is reported below.
                break;
            }
        }

        if (Objects.isNotEmpty(gaid)) {
            GaidInfo gaidInfo = new GaidInfo();
            gaidInfo.gaid = gaid;
            gaidInfo.isGaidLimit = isGaidLimit;
            gaidInfo.isGaidLimitDesc = gaidInfo.isGaidLimit ? "open" : "close";
            // allDuration spans all attempts since startTime, whereas currentTimeDuration covers
            // only the successful attempt.
            gaidInfo.allDuration = SystemClock.elapsedRealtime() - startTime;
            gaidInfo.currentTimeDuration = currentTimeDuration;
            gaidInfo.getTimes = getTimes;
            // "2" marks this source; GaidGmsUtil reports "1".
            gaidInfo.getType = "2";
            if (Objects.isNotNull(gaidListener)) {
                gaidListener.onGetSuccess(gaidInfo);
            }
        } else {
            if (Objects.isNotNull(gaidListener)) {
                gaidListener.onGetFailed("");
            }
        }
    }

    /**
     * 在超时限制内获取GaidInfo
     */
    private GaidInfo getGaidInfoWithTimeout(Context context, long timeout) {
        return runSyncInPlayAdIdSchedulerWithTimeout(context, () -> fetchAdvertInfo(context), timeout);
    }

    /**
     * 使用反射获取AdvertisingIdClient.Info并转换为GaidInfo
     */
    private GaidInfo fetchAdvertInfo(Context context) {
        String gaid;

        try {
            Object gaidObj = ReflectionUtil.getAdvertisingInfoObject(context);
            if (gaidObj != null) {
                gaid = getPlayAdId(gaidObj);
                // This returns true when tracking is allowed, so the negation below turns it back
                // into the limit flag; a null result leaves isGaidLimit at its default.
                Boolean isGaidEnable = isPlayTrackingEnabled(gaidObj);
                if (Objects.isNotEmpty(gaid)) {
                    GaidInfo gaidInfo = new GaidInfo();
                    gaidInfo.gaid = gaid;
                    if (isGaidEnable != null) {
                        gaidInfo.isGaidLimit = !isGaidEnable;
                    }
                    // "open" means tracking is limited and "close" means it is not.
                    gaidInfo.isGaidLimitDesc = gaidInfo.isGaidLimit ? "open" : "close";
                    return gaidInfo;
                }
            }
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "getGaidInfoWithTimeout error", e);
        }
        return null;
    }

    /**
     * 反射获取gaid是否限制状态
     *
     * @return Boolean GAID是否允许广告跟踪: true开启 false限制 null获取失败
     */
    private Boolean isPlayTrackingEnabled(Object gaidObj) {
        try {
            Boolean isLimitAdTrackingEnabled = (Boolean) ReflectionUtil
                    .invokeInstanceMethod(gaidObj, "isLimitAdTrackingEnabled", null);
            if (isLimitAdTrackingEnabled != null) {
                // Inverts the library flag so that true means tracking is allowed.
                return !isLimitAdTrackingEnabled;
            }
        } catch (Throwable e) {
            // 反射失败时返回null
        }
        return null;
    }

    /**
     * 反射获取GAID
     *
     * @return String GAID,获取异常或null则为null
     */
    private String getPlayAdId(Object gaidObj) {
        try {
            return (String) ReflectionUtil.invokeInstanceMethod(gaidObj, "getId", null);
        } catch (Throwable e) {
            SolarEngineLogger.error(TAG, "getPlayAdId error", e);
            return null;
        }
    }

    /**
     * 提交一个callable到playAdIdScheduler,并在超时时间内等待结果
     */
    private <R> R runSyncInPlayAdIdSchedulerWithTimeout(Context context, Callable<R> runnable,
                                                        long timeout) {
        if (playAdIdScheduler == null) {
            // The lock is on the class while the field belongs to the instance, so creation is
            // serialized across all instances.
            synchronized (GaidAdvertUtil.class) {
                if (playAdIdScheduler == null) {
                    playAdIdScheduler = new SingleThreadFutureScheduler("PlayAdIdLibrary", true);
                }
            }
        }
        // Queued with zero delay on this instance's scheduler.
        Future<R> future = playAdIdScheduler.scheduleFutureWithReturn(runnable, 0L);
        try {
            // On a timeout, an interruption or a failure inside the callable, the exception is
            // logged and null is returned; this method does not cancel the future.
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "runSyncInPlayAdIdSchedulerWithTimeout error", e);
        }
        return null;
    }
}

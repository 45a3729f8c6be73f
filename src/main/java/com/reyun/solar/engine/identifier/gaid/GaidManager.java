/*
 * Caches the advertising ID and its tracking-limit state in volatile fields backed by the
 * preference keys "adid", "gaid_limit_solarengine_state", "gaid_retry_time" and
 * "gaid_get_duration". init picks the source: a value already given through setGaid, the stored
 * value, or a fresh fetch through GaidUtil. It then signals the "gaid" dependency, and on most
 * paths "gaid_first_call", so dependent SDK work can go on. The getters fall back lazily to
 * preferences, and a GAID without a state gets "close" persisted.
 */
package com.reyun.solar.engine.identifier.gaid;

import android.content.Context;
import android.text.TextUtils;

import com.reyun.solar.engine.core.LogReporter;
import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.h5bridge.NativeInteractiveH5Util;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineLogger;

public class GaidManager {

    public static final String TAG = "GaidManager";

    // 缓存GAID.
    public volatile String gaid = null;

    // 缓存GAID耗时.
    public volatile long gaidDuration = 0L;

    // 缓存GAID获取次数.
    public volatile int gaidGetTimes = 0;

    // GAID限制状态描述.open:开启限制; close:不限制
    public volatile String gaidLimitState = null;

    /**
     * 获取GAID.
     *
     * @return GAID
     */
    public String getGaid() {
        // When ID reporting is disallowed the cache is ignored and an empty string is returned,
        // not null.
        if (!SolarEngine.getInstance().isCanReportIDs()) {
            return "";
        }

        if (!TextUtils.isEmpty(gaid)) {
            // A cached GAID without a state gets "close" persisted, so later reads and restarts
            // see a state.
            if (TextUtils.isEmpty(gaidLimitState)) {
                gaidLimitState = "close";
                SharedPreferenceManager.getInstance().putString("gaid_limit_solarengine_state", gaidLimitState);
            }
            return gaid;
        }

        // A null or empty stored value is kept too, which makes the next call read preferences
        // again.
        gaid = SharedPreferenceManager.getInstance().getString("adid", null);
        return gaid;
    }

    /**
     * 获取gaid耗时.
     */
    public Long getGaidDuration() {
        // Zero or negative means not yet loaded; a stored positive value is cached, otherwise 0 is
        // returned without caching.
        if (gaidDuration <= 0) {
            long duration = SharedPreferenceManager.getInstance().getLong("gaid_get_duration", 0L);
            if (duration <= 0) {
                return 0L;
            } else {
                gaidDuration = duration;
            }
        }
        return gaidDuration;
    }

    /**
     * 获取GAID限制状态描述.
     *
     * @return GAID限制状态描述
     */
    public String getGaidLimitState() {
        if (!SolarEngine.getInstance().isCanReportIDs()) {
            return "";
        }

        // The order matters: a cached state wins, then a cached GAID implies "close", and only
        // then is the stored state read, which can be null.
        if (!TextUtils.isEmpty(gaidLimitState)) {
            return gaidLimitState;
        }

        if (!TextUtils.isEmpty(gaid)) {
            gaidLimitState = "close";
            SharedPreferenceManager.getInstance().putString("gaid_limit_solarengine_state", gaidLimitState);
            return gaidLimitState;
        }

        gaidLimitState = SharedPreferenceManager.getInstance().getString("gaid_limit_solarengine_state", null);

        return gaidLimitState;
    }

    /**
     * 获取GAID次数.
     *
     * @return GAID获取次数
     */
    public Integer getGaidRetryTime() {
        // Same lazy pattern as getGaidDuration, using the count saved by a successful fetch.
        if (gaidGetTimes <= 0) {
            final int getTimes = SharedPreferenceManager.getInstance().getInt("gaid_retry_time", 0);
            if (getTimes <= 0) {
                return 0;
            } else {
                gaidGetTimes = getTimes;
            }
        }
        return gaidGetTimes;
    }

    /**
     * 初始化GAID实例.
     *
     * @param context Context
     */
    public void init(Context context) {
        initGaid(context);
    }

    /**
     * 设置GAID.
     *
     * @param gaid gaid
     */
    public void setGaid(String gaid) {
        // The state is forced to "close" even for a null or empty gaid, but only a non-empty one
        // is pushed to the H5 bridge and persisted.
        this.gaid = gaid;
        this.gaidLimitState = "close";
        if (!TextUtils.isEmpty(gaid)) {
            NativeInteractiveH5Util.notifyJsDataChange("_gaid", gaid);
        }

        // Persisting also requires the preference store to report success; otherwise the value
        // lives only in memory.
        if (SharedPreferenceManager.getInstance().isSuccess() && !TextUtils.isEmpty(this.gaid)) {
            SharedPreferenceManager.getInstance().putString("adid", this.gaid);
            SharedPreferenceManager.getInstance().putString("gaid_limit_solarengine_state", this.gaidLimitState);
        }
    }

    /**
     * 获取GPS广告ID(GAID).
     */
    private void initGaid(Context context) {
        // Even when reporting is blocked, both dependencies are signalled so that work waiting on
        // them is not held up.
        if (!SolarEngine.getInstance().isCanReportIDs()) {
            SolarEngineLogger.debug(TAG, "getGaid failed：GAID access blocked due to privacy compliance (GDPR/COPPA/KidsApp)");
            SolarEngine.getInstance().getDependencyManager().noticeDependencyReady("gaid_first_call");
            SolarEngine.getInstance().getDependencyManager().noticeDependencyReady("gaid");
            return;
        }

        // 如果有设置gaid,使用设置的gaid
        if (!TextUtils.isEmpty(gaid)) {
            // A GAID given through setGaid before init takes priority over storage and skips
            // fetching.
            gaidLimitState = "close";
            SolarEngineLogger.debug(TAG, "getGaid fro set gaid:" + gaid + " gaidLimitState:" + gaidLimitState);
            SharedPreferenceManager.getInstance().putString("adid", gaid);
            SharedPreferenceManager.getInstance().putString("gaid_limit_solarengine_state", gaidLimitState);
            NativeInteractiveH5Util.notifyJsDataChange("_gaid", gaid);

            //已获取到gaid，通知所有首次发送通用事件已注册的监听者
            SolarEngine.getInstance().getDependencyManager().noticeDependencyReady("gaid_first_call");

            SolarEngine.getInstance().getDependencyManager().noticeDependencyReady("gaid");
            return;
        }

        // 从存储中获取
        gaid = SharedPreferenceManager.getInstance().getString("adid", null);
        // This overwrites any in-memory state with the stored one, which may be null.
        gaidLimitState = SharedPreferenceManager.getInstance().getString("gaid_limit_solarengine_state", null);
        // 存储中没有,重新获取
        if (TextUtils.isEmpty(gaid)) {
            // initGaid returns before the callbacks run; they run on whatever thread GaidUtil
            // calls them from.
            GaidUtil gaidUtil = new GaidUtil();
            gaidUtil.getGaid(context, new OnGetGaidListener() {
                @Override
                public void onGetSuccess(GaidInfo gaidInfo) {
                    SolarEngineLogger.debug(TAG, "getGaid onGetSuccess gaidInfo: " +
                            (gaidInfo == null ? "null" : gaidInfo.gaid));
                    // A null gaidInfo returns before any field change, persistence or dependency
                    // signal.
                    if (Objects.isNull(gaidInfo)) {
                        return;
                    }

                    gaid = gaidInfo.gaid;
                    gaidDuration = gaidInfo.allDuration;
                    gaidGetTimes = gaidInfo.getTimes;
                    gaidLimitState = gaidInfo.isGaidLimitDesc;

                    // The count and duration are persisted even when the returned GAID is empty.
                    SharedPreferenceManager.getInstance().putInt("gaid_retry_time", gaidGetTimes);
                    SharedPreferenceManager.getInstance().putLong("gaid_get_duration", gaidDuration);

                    if (Objects.isNotEmpty(gaid)) {
                        // An empty description falls back to "close", matching the other paths.
                        if (TextUtils.isEmpty(gaidLimitState)) {
                            gaidLimitState = "close";
                        }

                        SharedPreferenceManager.getInstance().putString("adid", gaid);
                        SharedPreferenceManager.getInstance().putString("gaid_limit_solarengine_state", gaidLimitState);

                        NativeInteractiveH5Util.notifyJsDataChange("_gaid", gaid);
                    }

                    // On this fetch path only "gaid" is signalled, on success and on failure,
                    // whereas the other paths also signal "gaid_first_call".
                    SolarEngine.getInstance().getDependencyManager().noticeDependencyReady("gaid");

                    LogReporter.createLogReporter(20028)
                            .with("class_name", "GaidManager")
                            .with("function_name", "GaidManager.initGaid.gaidUtil.getGaid()")
                            .with("record_msg", "gaid get success")
                            .with("gaid", gaidInfo.gaid)
                            .with("gaid_limit_desc", gaidInfo.isGaidLimitDesc)
                            .with("get_gaid_type", gaidInfo.getType)
                            .with("all_duration", gaidInfo.allDuration)
                            .with("currentTime_duration", gaidInfo.currentTimeDuration)
                            .with("get_times", gaidInfo.getTimes)
                            .track();
                }

                @Override
                public void onGetFailed(String errMsg) {
                    SolarEngineLogger.debug(TAG, "get gaid onGetFailed errMsg:" + errMsg);
                    // SDK初始化内部通知，获取gaid完成
                    SolarEngine.getInstance().getDependencyManager().noticeDependencyReady("gaid");

                    // The duration and count come from the current fields, because a failure
                    // carries no GaidInfo.
                    LogReporter.createLogReporter(20019)
                            .with("record_msg", "duration:" + gaidDuration + " get_times:" + gaidGetTimes + " errMsg:" + errMsg)
                            .track();
                }
            });
            return;
        }

        // 存储中已有gaid
        if (TextUtils.isEmpty(gaidLimitState)) {
            // A GAID stored by an earlier run without a saved state defaults to "close", which is
            // persisted.
            gaidLimitState = "close";
            SharedPreferenceManager.getInstance().putString("gaid_limit_solarengine_state", gaidLimitState);
        }

        NativeInteractiveH5Util.notifyJsDataChange("_gaid", gaid);
        // A stored GAID is ready at once, so both dependencies are signalled synchronously.
        SolarEngine.getInstance().getDependencyManager().noticeDependencyReady("gaid_first_call");
        SolarEngine.getInstance().getDependencyManager().noticeDependencyReady("gaid");
    }
}

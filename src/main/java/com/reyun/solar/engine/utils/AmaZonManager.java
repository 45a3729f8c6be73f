/*
 * Lazily created singleton that reads the Amazon advertising id and limit-ad-tracking state and
 * caches them both in fields and in SharedPreferenceManager. init runs the synchronized loader,
 * which checks the consent gate, then memory, then preferences, and only then system secure
 * settings, persisting non-empty results and pushing a new id to the H5 bridge. The public getters
 * apply the same consent gate but never query settings; they read only fields and preferences, so
 * they see nothing new until the loader has stored it. The number of settings reads is capped by a
 * counter kept in memory.
 */
package com.reyun.solar.engine.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.h5bridge.NativeInteractiveH5Util;

public class AmaZonManager {
    public static final String TAG = "AmaZonManager";
    /**
     * volatile lets the double-checked lock in getInstance publish a fully constructed instance to
     * other threads.
     */
    public volatile static AmaZonManager amaZonManager;

    public String amazonId;
    public String amazonIdLimitState;
    /**
     * Counts loader passes that found no id in memory or preferences; it lives only in memory, so
     * each new process starts again from zero.
     */
    public int amazonGetTimes;
    public static final int MAX_AMAZON_GET_TIMES = 3;

    public static AmaZonManager getInstance() {
        if(amaZonManager == null) {
            synchronized (AmaZonManager.class) {
                if(amaZonManager == null) {
                    amaZonManager = new AmaZonManager();
                }
            }
        }
        return amaZonManager;
    }

    /**
     * 获取Amazon Device ID
     * @return Device ID，获取失败时为空
     */
    public String getAmazonId() {
        // Compliance check: Privacy regulation (GDPR/COPPA/KidsApp)
        // If user has not consented to data collection (Advertising ID), return empty string
        if (!SolarEngine.getInstance().isCanReportIDs()) {
            return "";
        }
        // An empty string counts as missing, so preferences are read again on the next call.
        if (!TextUtils.isEmpty(amazonId)) {
            return amazonId;
        }
        // The preference result is written back into the field even when it is empty or the null
        // default, so a later call simply tries preferences again.
        amazonId = SharedPreferenceManager.getInstance().getString("amazonId", null);
        return amazonId;
    }

    /**
     * 获取Amazon Device ID限制广告追踪状态，可能为"open"和"close"
     * @return Amazon Device ID限制广告追踪状态
     */
    public String getAmazonIdLimitState() {
        // Compliance check: Privacy regulation (GDPR/COPPA/KidsApp)
        // If user has not consented to data collection (Advertising ID), return empty string
        if (!SolarEngine.getInstance().isCanReportIDs()) {
            return "";
        }
        if (!TextUtils.isEmpty(amazonIdLimitState)) {
            return amazonIdLimitState;
        }
        amazonIdLimitState = SharedPreferenceManager.getInstance().getString("amazon_limit_solarengine_state", null);
        return amazonIdLimitState;
    }

    /**
     * The context is used only for the null check in the loader; the settings readers take their
     * ContentResolver from SolarEngine's own context.
     */
    public void init(Context context){
        getAmazonId(context);
    }

    /**
     * 从系统设置读取amazonId及限制广告追踪状态并缓存
     * @param context 上下文
     */
    private synchronized void getAmazonId(Context context) {
        SolarEngineLogger.debug(TAG, "getAmazonId start get AmazonId.");

        // Compliance check: Privacy regulation (GDPR/COPPA/KidsApp)
        // If user has not consented to data collection (Advertising ID), skip collecting Amazon ID
        if (!SolarEngine.getInstance().isCanReportIDs()) {
            SolarEngineLogger.debug(TAG, "getAmazonId failed: Amazon ID access blocked due to privacy compliance (GDPR/COPPA/KidsApp).");
            return;
        }

        if (!TextUtils.isEmpty(amazonId)) {
            return;
        }

        amazonId = SharedPreferenceManager.getInstance().getString("amazonId", null);
        // The limit state is reloaded together with the id; when a stored id is found, the method
        // returns here, so the state then comes only from preferences.
        amazonIdLimitState = SharedPreferenceManager.getInstance().getString("amazon_limit_solarengine_state", null);
        if (!TextUtils.isEmpty(amazonId)) {
            SolarEngineLogger.debug(TAG, "getAmazonId cache amazonId: " + amazonId);
            return;
        }

        // The counter is incremented before the check: with MAX_AMAZON_GET_TIMES of 3, passes one
        // and two reach settings, and pass three hits 3 and stops, so settings are queried at most
        // twice.
        amazonGetTimes++;
        if (amazonGetTimes >= MAX_AMAZON_GET_TIMES) {
            SolarEngineLogger.debug(TAG, "getAmazonId reached maximum attempts: " + MAX_AMAZON_GET_TIMES);
            return;
        }

        // This check comes after the increment, so a pass with a null context still uses up an
        // attempt.
        if (context == null) {
            SolarEngineLogger.error(TAG, "getAmazonId failed: context is null!");
            return;
        }

        try {
            amazonId = getAmazonIDFromSettings();
            SolarEngineLogger.debug(TAG, "getAmazonId from settings: " + amazonId);
            // Only a non-empty id is broadcast and persisted; an empty result leaves preferences
            // untouched, so a later pass can retry.
            if (!TextUtils.isEmpty(amazonId)) {
                NativeInteractiveH5Util.notifyJsDataChange("_amazon_id", amazonId);
                SharedPreferenceManager.getInstance().putString("amazonId", amazonId);
            }
            // The limit state is read even when the id came back empty.
            amazonIdLimitState = getAmazonLimitStateFromSettings();
            SolarEngineLogger.debug(TAG, "getAmazonIdLimitState from settings: " + amazonIdLimitState);
            if (!TextUtils.isEmpty(amazonIdLimitState)) {
                SharedPreferenceManager.getInstance().putString("amazon_limit_solarengine_state", amazonIdLimitState);
            }
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "getAmazonId Not supporting obtaining AmazonId Exception : ", e);
        }
    }

    private String getAmazonIDFromSettings() {
        try {
            ContentResolver contentResolver = SolarEngine.getInstance().getContext().getContentResolver();
            // 亚马逊设备广告ID的key
            String adsIdKey = "advertising_id";
            // Settings.Secure.getString yields null when the key is absent; an exception is turned
            // into an empty string instead.
            return Settings.Secure.getString(contentResolver, adsIdKey);
        } catch (Exception e) {
            return "";
        }
    }

    private String getAmazonLimitStateFromSettings() {
        String limitState = "";
        try {
            ContentResolver contentResolver = SolarEngine.getInstance().getContext().getContentResolver();
            // 亚马逊设备广告追踪开关的key，返回 0、1
            String limitAdTrackingKey = "limit_ad_tracking";
            // getInt without a default throws when the key is missing, so the catch leaves
            // limitState empty and nothing is persisted. Otherwise 0 maps to "close" and any other
            // integer to "open".
            int result = Settings.Secure.getInt(contentResolver, limitAdTrackingKey);

            if (result == 0) {
                limitState = "close";
            } else {
                limitState = "open";
            }
        } catch (Exception e) {
            SolarEngineLogger.debug(TAG, "getAmazonLimitState Not supporting obtaining AmazonId Exception : ", e);
        }
        return limitState;
    }
}

/*
 * Keeps the Google Play and Meta install referrer values for the SDK in a lazily created singleton
 * and tells the SDK's dependency manager when each fetch settles. init starts both fetches through
 * GetInstallReferrerClient. The Google success callback stores each value in a volatile field and
 * in SharedPreferenceManager under a matching key, while the Meta success callback stores the
 * JSON. The Google getters read the field first and fall back to the persisted copy, so values
 * saved by an earlier run are returned before or without a new fetch. Long fields use
 * Long.MIN_VALUE as the unset marker and strings use empty.
 */
package com.reyun.solar.engine.referrer;

import android.content.Context;

import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import org.json.JSONObject;

public class InstallReferrerManager {

    public static final String TAG = "InstallReferrerManager";

    public volatile String installReferrer;     //gp install referrer
    /**
     * Long.MIN_VALUE means not loaded yet; the getters report that state to callers as 0.
     */
    public volatile long referrerClickTimestampSeconds = Long.MIN_VALUE;     //gp referrer click timestamp
    public volatile long installBeginTimestampSeconds = Long.MIN_VALUE;      //gp install begin timestamp
    public volatile long referrerClickTimestampServerSeconds = Long.MIN_VALUE;
    public volatile long installBeginTimestampServerSeconds = Long.MIN_VALUE;
    public volatile String installVersion;      //gp install version
    /**
     * Set in memory only by the Meta success callback; it is persisted as a string, but this class
     * never reads it back from preferences.
     */
    public volatile JSONObject metaInstallReferrer;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner recheck stops two threads from both constructing one. The field is volatile, so
     * readers see a fully constructed instance.
     */
    public static InstallReferrerManager getInstance() {
        if (referrerManager == null) {
            synchronized (InstallReferrerManager.class) {
                if (referrerManager == null) {
                    referrerManager = new InstallReferrerManager();
                }
            }
        }
        return referrerManager;
    }

    public static volatile InstallReferrerManager referrerManager;

    //googleplay install_begin_timestamp_seconds
    public long getGPInstallBeginTimestampSeconds() {
        // Lookup order is field, then preference, then 0, and a preference hit is cached in the
        // field. Example: with nothing fetched this run but 1234 stored earlier, the first call
        // reads 1234 from preferences and caches it, and the second call returns the field. A
        // stored Long.MIN_VALUE counts as absent and yields 0.
        if (installBeginTimestampSeconds != Long.MIN_VALUE) {
            return installBeginTimestampSeconds;
        }
        long tmp = SharedPreferenceManager.getInstance().getLong("install_begin_timestamp_seconds",
                Long.MIN_VALUE);
        if (tmp != Long.MIN_VALUE) {
            installBeginTimestampSeconds = tmp;
            return installBeginTimestampSeconds;
        }

        return 0L;
    }

    //googleplay install_begin_timestamp_server_seconds
    public long getGPInstallBeginTimestampServerSeconds() {
        // Same field, preference, 0 order as getGPInstallBeginTimestampSeconds, with its own key.
        if (installBeginTimestampServerSeconds != Long.MIN_VALUE) {
            return installBeginTimestampServerSeconds;
        }
        long tmp = SharedPreferenceManager.getInstance().getLong(
                "install_begin_timestamp_server_seconds", Long.MIN_VALUE);
        if (tmp != Long.MIN_VALUE) {
            installBeginTimestampServerSeconds = tmp;
            return installBeginTimestampServerSeconds;
        }
        return 0L;
    }

    // googleplay install_referrer
    public String getGPInstallReferrer() {
        // A null or empty field counts as unset, and an empty stored string also falls through, so
        // the result is "" when neither source has a value.
        if (Objects.isNotEmpty(installReferrer)) {
            return installReferrer;
        }
        String tmp = SharedPreferenceManager.getInstance().getString("install_referrer", "");
        if (Objects.isNotEmpty(tmp)) {
            installReferrer = tmp;
            return installReferrer;
        }

        return "";
    }

    // googleplay install_version
    public String getGPInstallVersion() {
        // Same field, preference, "" order as getGPInstallReferrer, with the install_version key.
        if (Objects.isNotEmpty(installVersion)) {
            return installVersion;
        }
        String tmp = SharedPreferenceManager.getInstance().getString("install_version", "");
        if (Objects.isNotEmpty(tmp)) {
            installVersion = tmp;
            return installVersion;
        }

        return "";
    }

    // googleplay  is_instant
    public boolean getGPInstantParam() {
        // Has no in-memory cache: the instant flag is only persisted by the Google success
        // callback, so each call reads preferences and defaults to false.
        return SharedPreferenceManager.getInstance().getBoolean("google_play_instant",
                false);
    }

    // googleplay referrer_click_timestamp_seconds
    public long getGPReferrerClickTimestampSeconds() {
        // Same field, preference, 0 order as the other timestamp getters.
        if (referrerClickTimestampSeconds != Long.MIN_VALUE) {
            return referrerClickTimestampSeconds;
        }
        long tmp = SharedPreferenceManager.getInstance().getLong("referrer_click_timestamp_seconds",
                Long.MIN_VALUE);
        if (tmp != Long.MIN_VALUE) {
            referrerClickTimestampSeconds = tmp;
            return referrerClickTimestampSeconds;
        }

        return 0L;
    }

    // googleplay referrer_click_timestamp_server_seconds
    public long getGPReferrerClickTimestampServerSeconds() {
        // Same field, preference, 0 order, with the server-side click key.
        if (referrerClickTimestampServerSeconds != Long.MIN_VALUE) {
            return referrerClickTimestampServerSeconds;
        }
        long tmp = SharedPreferenceManager.getInstance().getLong(
                "referrer_click_timestamp_server_seconds", Long.MIN_VALUE);
        if (tmp != Long.MIN_VALUE) {
            referrerClickTimestampServerSeconds = tmp;
            return referrerClickTimestampServerSeconds;
        }

        return 0L;
    }

    // get meta install_referrer
    public JSONObject getMetaInstallReferrer() {
        // Returns only the in-memory JSON, so the result stays null until the Meta success
        // callback runs in this process, even if an earlier run persisted one.
        return metaInstallReferrer;
    }

    public void init(Context context) {
        // The two fetches start back to back, and init does not wait for either result; each fetch
        // reports readiness under its own dependency name.
        getGpInstallReferrer(context);
        getMetaInstallReferrer(context);
    }

    private void getGpInstallReferrer(Context context) {
        SolarEngineLogger.debug(TAG, "getGpInstallReferrer start get Google install referrer!");
        // This method and its listener call noticeDependencyReady("google_install_referrer") on
        // each exit, including this early return for a null context.
        if (Objects.isNull(context)) {
            SolarEngineLogger.debug(TAG, "getGpInstallReferrer failed, context is invalid!");
            SolarEngine.getInstance().getDependencyManager()
                    .noticeDependencyReady("google_install_referrer");
            return;
        }
        // Called with 1000L before the connection starts; the completion paths below use the
        // single-argument form.
        SolarEngine.getInstance().getDependencyManager()
                .noticeDependencyReady("google_install_referrer", 1000L);
        GetInstallReferrerClient.connectGoogleInstallReferrerClient(context, new OnGetGoogleReferrerListener() {
            @Override
            public void onGetSuccess(GoogleReferrerInfo info) {
                SolarEngineLogger.debug(TAG, "getGpInstallReferrer onGetSuccess");
                if (info == null) {
                    SolarEngineLogger.debug(TAG, "getGpInstallReferrer onGetSuccess info is null return");
                    SolarEngine.getInstance().getDependencyManager()
                            .noticeDependencyReady("google_install_referrer");
                    return;
                }
                // Locking on the manager groups the field writes and preference writes into one
                // block, and the Meta callback locks on the same object.
                synchronized (InstallReferrerManager.this) {
                    installReferrer = info.installReferrer;
                    referrerClickTimestampSeconds = info.referrerClickTimestampSeconds;
                    installBeginTimestampSeconds = info.installBeginTimestampSeconds;
                    referrerClickTimestampServerSeconds = info.referrerClickTimestampServerSeconds;
                    installBeginTimestampServerSeconds = info.installBeginTimestampServerSeconds;
                    installVersion = info.installVersion;

                    // These keys must match the ones the getters read, or the fallback after a
                    // restart finds nothing.
                    SharedPreferenceManager.getInstance().putString("install_referrer",
                            info.installReferrer);
                    SharedPreferenceManager.getInstance().putLong("referrer_click_timestamp_seconds",
                            info.referrerClickTimestampSeconds);
                    SharedPreferenceManager.getInstance().putLong("install_begin_timestamp_seconds",
                            info.installBeginTimestampSeconds);
                    SharedPreferenceManager.getInstance().putLong("referrer_click_timestamp_server_seconds",
                            info.referrerClickTimestampServerSeconds);
                    SharedPreferenceManager.getInstance().putLong("install_begin_timestamp_server_seconds",
                            info.installBeginTimestampServerSeconds);
                    SharedPreferenceManager.getInstance().putString("install_version",
                            info.installVersion);
                    SharedPreferenceManager.getInstance().putBoolean("google_play_instant",
                            info.googlePlayInstantParam);

                }

                SolarEngine.getInstance().getDependencyManager()
                        .noticeDependencyReady("google_install_referrer");
            }

            @Override
            public void onGetFailed(String err) {
                SolarEngineLogger.debug(TAG, "getGpInstallReferrer onGetFailed errMsg:" + err);
                SolarEngine.getInstance().getDependencyManager()
                        .noticeDependencyReady("google_install_referrer");
            }
        });
    }

    /*
     * get meta install referrer
     */
    private void getMetaInstallReferrer(Context context) {
        SolarEngineLogger.debug(TAG, "getMetaInstallReferrer start get meta install referrer.");
        if (Objects.isNull(context)) {
            SolarEngineLogger.debug(TAG, "getMetaInstallReferrer failed, context is invalid!");
            SolarEngine.getInstance().getDependencyManager()
                    .noticeDependencyReady("meta_install_referrer");
            return;
        }
        String appId = SolarEngine.getInstance().getConfig().getFbAppID();
        // Without a Meta app ID from the SDK config no request is made; readiness is still noticed
        // so this dependency is settled.
        if (Objects.isEmpty(appId)) {
            SolarEngineLogger.debug(TAG, "getMetaInstallReferrer failed, fbAppID is invalid!");
            SolarEngine.getInstance().getDependencyManager()
                    .noticeDependencyReady("meta_install_referrer");
            return;
        }
        SolarEngine.getInstance().getDependencyManager()
                .noticeDependencyReady("meta_install_referrer", 1000L);
        GetInstallReferrerClient.connectMetaInstallReferrer(context, appId, new OnGetMetaReferrerListener() {
            @Override
            public void onGetSuccess(JSONObject response) {
                // Persisted as JSON text. A null response skips the write but still sets
                // metaInstallReferrer to null below.
                if (response != null) {
                    SharedPreferenceManager.getInstance()
                            .putString("meta_install_referrer", response.toString());
                }
                SolarEngineLogger.debug(TAG, "getMetaInstallReferrer onGetSuccess");
                synchronized (InstallReferrerManager.this) {
                    metaInstallReferrer = response;
                }
                SolarEngine.getInstance().getDependencyManager()
                        .noticeDependencyReady("meta_install_referrer");
            }

            @Override
            public void onGetFailed(String err) {
                // A failure leaves any earlier metaInstallReferrer value and the persisted copy
                // unchanged and only settles the dependency.
                SolarEngineLogger.debug(TAG, "getMetaInstallReferrer onGetFailed:" + err);
                SolarEngine.getInstance().getDependencyManager()
                        .noticeDependencyReady("meta_install_referrer");
            }
        });
    }
}

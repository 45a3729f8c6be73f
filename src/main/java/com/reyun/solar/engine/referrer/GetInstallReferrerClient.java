/*
 * Fetches install attribution from two sources and reports each outcome through a listener
 * callback plus, on most paths, a tracked log event. The Google path builds an
 * InstallReferrerClient and starts a connection. When setup finishes, it passes result handling to
 * ExecutorManager.executorCommon, where the response code decides between copying ReferrerDetails
 * into a GoogleReferrerInfo and building an error string. The Meta path delegates to the
 * MetaInstallReferrerFetcher singleton and turns a null response into a failure. Neither method
 * returns a result, so callers must wait for onGetSuccess or onGetFailed on their listener.
 */
package com.reyun.solar.engine.referrer;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.reyun.solar.engine.core.LogReporter;
import com.reyun.solar.engine.utils.ExecutorManager;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SolarEngineLogger;

import org.json.JSONObject;

/**
 * Holds static helpers only; the one field is the log tag shared by every debug line.
 */
public class GetInstallReferrerClient {

    public final static String TAG = "InstallReferrer";

    /*
     * try to close google referrerClient
     */
    public static void closeReferrerClient(InstallReferrerClient referrerClient) {
        // A null client is tolerated: only the log line runs and endConnection is skipped.
        SolarEngineLogger.debug(TAG, "start close referrer client!");
        if (Objects.isNotNull(referrerClient)) {
            referrerClient.endConnection();
            SolarEngineLogger.debug(TAG, "close referrer client end!");
        }
    }

    /*
     * get InstallReferrer by google play service
     * try to get referrer info,include install_version,referrer, click_timestamp, install_timestamp
     */
    public static void connectGoogleInstallReferrerClient(Context context, OnGetGoogleReferrerListener listener) {
        try {
            // Captured before the client is built, so the reported duration covers building,
            // connecting and waiting for the setup callback. elapsedRealtime is monotonic, so
            // wall-clock changes do not skew it.
            long startTime = SystemClock.elapsedRealtime();
            SolarEngineLogger.debug(TAG, "connectGoogleInstallReferrerClient start get InstallReferrerClient!");
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
            SolarEngineLogger.debug(TAG, "connectGoogleInstallReferrerClient get InstallReferrerClient end!");
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // err and referrerInfo are locals of the task, so each setup callback builds
                    // its own outcome and nothing is shared with other calls.
                    ExecutorManager.executorCommon(() -> {
                        String err = "";
                        GoogleReferrerInfo referrerInfo = null;
                        long duration = SystemClock.elapsedRealtime() - startTime;
                        // Only the OK branch can assign referrerInfo; every other branch leaves it
                        // null, which routes to onGetFailed below. A code not listed here falls to
                        // default with err still "", so the listener receives onGetFailed("").
                        switch (responseCode) {
                            case InstallReferrerClient.InstallReferrerResponse.OK:
                                try {
                                    SolarEngineLogger.debug(TAG, "onInstallReferrerSetupFinished InstallReferrerResponse.OK!");
                                    ReferrerDetails referrerDetails = referrerClient.getInstallReferrer();
                                    if (Objects.isNull(referrerDetails)) {
                                        err = "referrerDetails is empty！";
                                        SolarEngineLogger.debug(TAG,
                                                "onInstallReferrerSetupFinished get referrerDetails failed，referrerDetails is empty！");
                                        // This break leaves the switch, but the finally block
                                        // below still closes the client first.
                                        break;
                                    }
                                    SolarEngineLogger.debug(TAG, "onInstallReferrerSetupFinished get referrerDetails success！");
                                    // The values are copied here because the finally block ends
                                    // the connection before the listener is called, and the
                                    // listener receives this plain object rather than
                                    // ReferrerDetails.
                                    referrerInfo = new GoogleReferrerInfo();
                                    referrerInfo.installReferrer = referrerDetails.getInstallReferrer();
                                    referrerInfo.referrerClickTimestampSeconds = referrerDetails.getReferrerClickTimestampSeconds();
                                    referrerInfo.installBeginTimestampSeconds = referrerDetails.getInstallBeginTimestampSeconds();
                                    referrerInfo.referrerClickTimestampServerSeconds = referrerDetails
                                            .getReferrerClickTimestampServerSeconds();
                                    referrerInfo.installBeginTimestampServerSeconds = referrerDetails
                                            .getInstallBeginTimestampServerSeconds();
                                    referrerInfo.installVersion = referrerDetails.getInstallVersion();
                                    referrerInfo.googlePlayInstantParam = referrerDetails.getGooglePlayInstantParam();
                                } catch (RemoteException e) {
                                    // Only getInstallReferrer can throw here, and it does so
                                    // before referrerInfo is assigned, so the outcome is a failure
                                    // carrying the exception message.
                                    err = e.getMessage();
                                    SolarEngineLogger.debug(TAG,
                                            "onInstallReferrerSetupFinished get referrerDetails failed，err:"
                                                    + e.getMessage());
                                } finally {
                                    // Runs after a full copy, after the empty-details break and
                                    // after a RemoteException, so the OK branch ends the
                                    // connection in each of those cases.
                                    closeReferrerClient(referrerClient);
                                }
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                                SolarEngineLogger.debug(TAG,
                                        "InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED!");
                                err = "FEATURE_NOT_SUPPORTED!";
                                break;
                            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                                SolarEngineLogger.debug(TAG,
                                        "InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE!");
                                err = "SERVICE_UNAVAILABLE";
                                // SERVICE_UNAVAILABLE ends the connection before reporting
                                // failure.
                                closeReferrerClient(referrerClient);
                                break;
                            default:
                                break;
                        }
                        // Exactly one of the two branches runs, so each setup callback yields one
                        // listener call and one tracked event: 20015 on success, 20016 on failure.
                        // Both carry the measured time, for example "duration:250" after a 250 ms
                        // wait.
                        if (referrerInfo != null) {
                            if (listener != null) {
                                listener.onGetSuccess(referrerInfo);
                            }
                            LogReporter.createLogReporter(20015)
                                    .with("class_name", "GetInstallReferrerClient")
                                    .with("function_name",
                                            "connectGoogleInstallReferrerClient.onInstallReferrerSetupFinished()")
                                    .with("record_msg", "duration:" + duration)
                                    .with("retry", 0).track();
                        } else {
                            if (listener != null) {
                                listener.onGetFailed(err);
                            }
                            LogReporter.createLogReporter(20016)
                                    .with("class_name", "GetInstallReferrerClient")
                                    .with("function_name",
                                            "connectGoogleInstallReferrerClient.onInstallReferrerSetupFinished()")
                                    .with("record_msg", "duration:" + duration)
                                    .with("retry", 0).track();
                        }
                    });
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // Reports failure directly in the callback, without the executor and without a
                    // tracked event.
                    if (listener != null) {
                        listener.onGetFailed("installReferrerServiceDisconnected");
                    }
                }
            });

        } catch (Exception e) {
            // Catches synchronous failures from building the client or calling startConnection;
            // exceptions inside the executor task do not reach this block. This path tracks event
            // 20017 with the exception's toString.
            if (listener != null) {
                listener.onGetFailed("connectGoogleInstallReferrerClient unknow err:" + e.getMessage());
            }
            LogReporter.createLogReporter(20017)
                    .with("class_name", "GetInstallReferrerClient")
                    .with("function_name", "connectInstallReferrerClient()")
                    .with("record_msg", "catch exception errMsg:" + e)
                    .with("retry", 0).track();
        }
    }

    /*
     * get meta install referrer
     */
    public static void connectMetaInstallReferrer(Context context, String appId,
                                                  OnGetMetaReferrerListener listener) {
        try {
            // Results arrive only through the anonymous listener, which maps the fetcher's two
            // callbacks onto the caller's OnGetMetaReferrerListener.
            MetaInstallReferrerFetcher.getInstance().getMetaInstallReferrer(context, appId, SolarEngineLogger.isDebug(), new OnGetMetaInstallReferrerListener() {
                @Override
                public void onGetMetaInstallReferrerFailed(String err) {
                    SolarEngineLogger.debug(TAG, "onGetMetaInstallReferrerFailed err:" + err);
                    if (listener != null) {
                        listener.onGetFailed(err);
                    }
                    // A fetcher failure and a null success response both track event 20026; only
                    // record_msg tells them apart.
                    LogReporter.createLogReporter(20026)
                            .with("class_name", "GetInstallReferrerClient")
                            .with("function_name", "connectMetaInstallReferrer.onGetMetaInstallReferrerFailed()")
                            .with("record_msg", err)
                            .with("retry", 0).track();
                }

                @Override
                public void onGetMetaInstallReferrerSuccesses(JSONObject response) {
                    SolarEngineLogger.debug(TAG, "onGetMetaInstallReferrerSuccesses response.ok");
                    // A success callback with a null response is turned into onGetFailed, so on
                    // this path the caller's onGetSuccess receives only a non-null JSONObject.
                    if (Objects.isNotNull(response)) {
                        SolarEngineLogger.debug(TAG, "onGetMetaInstallReferrerSuccesses success");
                        if (listener != null) {
                            listener.onGetSuccess(response);
                        }
                    } else {
                        SolarEngineLogger.debug(TAG,
                                "onGetMetaInstallReferrerSuccesses getMetaInstallReferrer failed,response is empty");
                        if (listener != null) {
                            listener.onGetFailed("meta_installReferrer is empty");
                        }
                        LogReporter.createLogReporter(20026)
                                .with("class_name", "GetInstallReferrerClient")
                                .with("function_name",
                                        "connectMetaInstallReferrer.onGetMetaInstallReferrerSuccesses()")
                                .with("record_msg", "meta install referrer is empty!")
                                .with("retry", 0).track();
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown synchronously while getting the fetcher or starting the
            // request land here; unlike the Google path, no log event is tracked.
            SolarEngineLogger.debug(TAG, "onGetMetaInstallReferrerFailed unknow err:" + e.getMessage());
            if (listener != null) {
                listener.onGetFailed("getMetaInstallReferrer unknown err:" + e.getMessage());
            }
        }
    }
}

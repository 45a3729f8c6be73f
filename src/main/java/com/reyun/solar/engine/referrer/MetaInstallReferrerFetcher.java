package com.reyun.solar.engine.referrer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.reyun.solar.engine.utils.ExecutorManager;

import org.json.JSONObject;

/**
 * Fetches the Meta install referrer from the install referrer providers of Meta's apps.
 */
public class MetaInstallReferrerFetcher {

    private static final String TAG = "MetaInstallReferrer";
    private static final String[] AUTHORITIES = {
            "com.facebook.katana.provider.InstallReferrerProvider",
            "com.instagram.contentprovider.InstallReferrerProvider",
            "com.facebook.lite.provider.InstallReferrerProvider"};
    private static final String[] COLUMNS = {"install_referrer", "is_ct", "actual_timestamp"};
    private static final MetaInstallReferrerFetcher INSTANCE = new MetaInstallReferrerFetcher();

    public static MetaInstallReferrerFetcher getInstance() {
        return INSTANCE;
    }

    /**
     * Asks each provider in turn, off the caller's thread; the first row found for appId is the
     * success, and none found or an error is the failure.
     */
    public void getMetaInstallReferrer(Context context, String appId, boolean debug, OnGetMetaInstallReferrerListener listener) {
        ExecutorManager.executorCommon(() -> {
            try {
                for (String authority : AUTHORITIES) {
                    Uri uri = Uri.parse("content://" + authority + "/" + appId);
                    try (Cursor cursor = context.getContentResolver().query(uri, COLUMNS, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            JSONObject response = new JSONObject();
                            response.put("install_referrer", cursor.getString(0));
                            response.put("is_ct", cursor.getInt(1));
                            response.put("actual_timestamp", cursor.getLong(2));
                            if (debug) {
                                Log.d(TAG, "found in " + authority);
                            }
                            listener.onGetMetaInstallReferrerSuccesses(response);
                            return;
                        }
                    }
                }
                listener.onGetMetaInstallReferrerFailed("no meta install referrer for " + appId);
            } catch (Exception e) {
                if (debug) {
                    Log.d(TAG, "query failed", e);
                }
                listener.onGetMetaInstallReferrerFailed(e.toString());
            }
        });
    }
}

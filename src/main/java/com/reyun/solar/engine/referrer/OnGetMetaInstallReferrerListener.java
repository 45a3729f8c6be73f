package com.reyun.solar.engine.referrer;

import org.json.JSONObject;

/**
 * Receives the outcome of a Meta install referrer fetch.
 */
public interface OnGetMetaInstallReferrerListener {

    void onGetMetaInstallReferrerFailed(String err);

    void onGetMetaInstallReferrerSuccesses(JSONObject response);
}

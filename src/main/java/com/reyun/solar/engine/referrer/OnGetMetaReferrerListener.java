package com.reyun.solar.engine.referrer;

import org.json.JSONObject;

public interface OnGetMetaReferrerListener {

    void onGetSuccess(JSONObject response);

    void onGetFailed(String err);
}

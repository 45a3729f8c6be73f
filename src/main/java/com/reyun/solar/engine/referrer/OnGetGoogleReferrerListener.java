package com.reyun.solar.engine.referrer;

public interface OnGetGoogleReferrerListener {

    void onGetSuccess(GoogleReferrerInfo info);

    void onGetFailed(String err);
}

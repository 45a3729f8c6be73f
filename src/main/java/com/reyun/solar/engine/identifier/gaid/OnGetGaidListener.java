package com.reyun.solar.engine.identifier.gaid;

public interface OnGetGaidListener {

    void onGetSuccess(GaidInfo gaidInfo);

    void onGetFailed(String errMsg);
}

package com.reyun.solar.engine.identifier.gaid;

import android.content.Context;

/**
 * Fetches the GAID from Google Play services directly, and through AdvertisingIdClient when that
 * fails.
 */
public class GaidUtil {

    public void getGaid(Context context, OnGetGaidListener listener) {
        new GaidGmsUtil(context, 3, 1000L).getGaidByGms(new OnGetGaidListener() {
            @Override
            public void onGetSuccess(GaidInfo gaidInfo) {
                listener.onGetSuccess(gaidInfo);
            }

            @Override
            public void onGetFailed(String errMsg) {
                new GaidAdvertUtil(context, 3, 1000L).getGaidByAdvert(listener);
            }
        });
    }
}

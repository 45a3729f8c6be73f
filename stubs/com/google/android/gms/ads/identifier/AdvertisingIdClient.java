package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.reyun.solar.engine.identifier.gaid.GooglePlayServicesClient;

/**
 * Replacement for play-services-ads-identifier's AdvertisingIdClient, whose served versions lack
 * the static field a: it asks Google Play services' advertising-ID service, through the same
 * binding as GooglePlayServicesClient, and throws when there is none.
 */
public class AdvertisingIdClient {

    public static int a = 0;

    public static Info getAdvertisingIdInfo(Context context) throws Exception {
        GooglePlayServicesClient.GooglePlayServicesInfo info =
                GooglePlayServicesClient.getGooglePlayServicesInfo(context, 10000L);
        return new Info(info.getGpsAdid(), !info.isTrackingEnabled());
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}

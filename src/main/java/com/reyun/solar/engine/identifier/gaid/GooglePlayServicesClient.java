package com.reyun.solar.engine.identifier.gaid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising ID straight from Google Play services' advertising-ID service.
 */
public class GooglePlayServicesClient {

    private static final String INTERFACE_TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /**
     * Binds the service, waits at most timeoutMillis for it, reads the ID and the limit flag and
     * unbinds. Throws when the service is missing or does not answer in time.
     */
    public static GooglePlayServicesInfo getGooglePlayServicesInfo(Context context, long timeoutMillis) throws Exception {
        final CountDownLatch connected = new CountDownLatch(1);
        final IBinder[] binder = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IllegalStateException("Google Play services not available");
        }
        try {
            // A null binder also means the service is not there.
            if (!connected.await(timeoutMillis, TimeUnit.MILLISECONDS) || binder[0] == null) {
                throw new IllegalStateException("advertising ID service not connected");
            }
            Parcel idReply = transact(binder[0], 1);
            String gpsAdid = idReply.readString();
            idReply.recycle();
            Parcel limitReply = transact(binder[0], 2);
            boolean isLimitAdTracking = limitReply.readInt() != 0;
            limitReply.recycle();
            return new GooglePlayServicesInfo(gpsAdid, !isLimitAdTracking);
        } finally {
            context.unbindService(connection);
        }
    }

    // Code 1 reads the ID; code 2 reads the limit-ad-tracking flag.
    private static Parcel transact(IBinder binder, int code) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(INTERFACE_TOKEN);
            if (code == 2) {
                data.writeInt(1);
            }
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } finally {
            data.recycle();
        }
    }

    public static final class GooglePlayServicesInfo {
        private final String gpsAdid;
        private final boolean trackingEnabled;

        GooglePlayServicesInfo(String gpsAdid, boolean trackingEnabled) {
            this.gpsAdid = gpsAdid;
            this.trackingEnabled = trackingEnabled;
        }

        public String getGpsAdid() {
            return gpsAdid;
        }

        public boolean isTrackingEnabled() {
            return trackingEnabled;
        }
    }
}

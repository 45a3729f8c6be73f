package com.reyun.solar.engine.identifier.gaid;

import android.content.Context;

/**
 * Reaches AdvertisingIdClient by reflection.
 */
public class ReflectionUtil {

    public static Object getAdvertisingInfoObject(Context context) throws Exception {
        return Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                .getMethod("getAdvertisingIdInfo", Context.class)
                .invoke(null, context);
    }

    /**
     * Calls the public no-argument method of that name on target; callers pass null args.
     */
    public static Object invokeInstanceMethod(Object target, String methodName, Object[] args) throws Exception {
        return target.getClass().getMethod(methodName).invoke(target, args);
    }
}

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
     * Calls the public method of that name on target; null args means no arguments.
     */
    public static Object invokeInstanceMethod(Object target, String methodName, Object[] args) throws Exception {
        Class<?>[] types = new Class<?>[args == null ? 0 : args.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = args[i].getClass();
        }
        return target.getClass().getMethod(methodName, types).invoke(target, args);
    }
}

/*
 * Passes a non-empty value to the OaidService singleton through reflection, returning early on
 * null or empty input and logging any exception instead of throwing it.
 */
package com.reyun.solar.engine.unity.bridge.util;

import android.util.Log;

import com.reyun.solar.engine.utils.Objects;

import java.lang.reflect.Method;

import oaid.OaidService;

public class OaidUtil {
    private static final String TAG = "SolarEngine.OaidUtil";

    private OaidUtil() {
    }

    public static void setOaid(String oaid) {

        if(Objects.isEmpty(oaid)){
            return ;
        }

        try {
            Class<?> clazz = OaidService.class;
            Method getInstanceMethod = clazz.getDeclaredMethod("getInstance");
            // A null receiver only works when getInstance is static; otherwise the invocation
            // throws and the catch below logs it.
            Object instance = getInstanceMethod.invoke(null);
            Method setOaidMethod = clazz.getDeclaredMethod("setOaid", String.class);
            setOaidMethod.invoke(instance,oaid);
            Log.e(TAG, "setOaid success !");
        } catch (Exception e) {
            Log.e(TAG, "setOaid failed , see the details : " + e.toString());
        }
    }
}

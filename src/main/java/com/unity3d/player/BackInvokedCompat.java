package com.unity3d.player;

import android.app.Activity;
import android.app.Dialog;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Calls on the platform back dispatcher, used only where TIRAMISU is supported.
 */
final class BackInvokedCompat {

    static OnBackInvokedDispatcher getDispatcher(Object owner) {
        if (owner instanceof Activity) {
            return ((Activity) owner).getOnBackInvokedDispatcher();
        }
        return ((Dialog) owner).getOnBackInvokedDispatcher();
    }

    static void registerCallback(OnBackInvokedDispatcher dispatcher, int priority, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(priority, callback);
    }

    static void unregisterCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.unregisterOnBackInvokedCallback(callback);
    }
}

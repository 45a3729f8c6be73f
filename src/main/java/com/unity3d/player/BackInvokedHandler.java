/*
 * Extends the base back handler so that, on platforms where TIRAMISU_SUPPORT is set, the wrapped
 * callback is also registered with an OnBackInvokedDispatcher at the given priority. create
 * chooses this subclass only for an Activity or a Dialog on such platforms and the plain base
 * handler otherwise, and it registers the handler before returning it. Register and unregister are
 * both guarded by the shared callback field, so repeated calls do nothing.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.Dialog;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

final class BackInvokedHandler extends BackPressedHandler {

    private int priority;
    private OnBackInvokedCallback invokedCallback;
    private OnBackInvokedDispatcher dispatcher;

    private BackInvokedHandler(OnBackInvokedDispatcher dispatcher, int priority, Runnable runnable) {
        super(runnable);
        invokedCallback = null;
        this.priority = priority;
        this.dispatcher = dispatcher;
    }

    // Activities and dialogs use the platform back dispatcher where supported
    public final static BackPressedHandler create(Object owner, int priority, Runnable runnable) {
        boolean register = PlatformSupport.TIRAMISU_SUPPORT && (owner instanceof Activity || owner instanceof Dialog);
        BackPressedHandler handler;
        if(register) {
            OnBackInvokedDispatcher invokedDispatcher = BackInvokedCompat.getDispatcher(owner);
            handler = new BackInvokedHandler(invokedDispatcher, priority, runnable);
        } else {
            handler = new BackPressedHandler(runnable);
        }
        handler.registerOnBackPressedCallback();
        return handler;
    }

    @Override
    protected void registerOnBackPressedCallback() {
        // The early return keeps the dispatcher from ever receiving two adapters for one handler.
        if(callback != null) return;
        super.registerOnBackPressedCallback();
        if(PlatformSupport.TIRAMISU_SUPPORT) {
            invokedCallback = new BackInvokedAdapter(callback);
            BackInvokedCompat.registerCallback(dispatcher, priority, invokedCallback);
        }
    }

    @Override
    protected void unregisterOnBackPressedCallback() {
        // The dispatcher is unregistered before super clears callback, because both guards depend
        // on callback being set.
        if(callback == null) return;
        if(PlatformSupport.TIRAMISU_SUPPORT) {
            BackInvokedCompat.unregisterCallback(dispatcher, invokedCallback);
            invokedCallback = null;
        }
        super.unregisterOnBackPressedCallback();
    }
}

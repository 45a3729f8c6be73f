/*
 * Adapts a BackPressedCallback to the platform OnBackInvokedCallback by running its Runnable on
 * back; the cast means the callback must be a RunnableBackCallback.
 */
package com.unity3d.player;

import android.window.OnBackInvokedCallback;

import backpress.BackPressedCallback;

final class BackInvokedAdapter implements OnBackInvokedCallback {

    final BackPressedCallback callback;

    BackInvokedAdapter(BackPressedCallback backPressedCallback) {
        callback = backPressedCallback;
    }

    @Override
    public final void onBackInvoked() {
        Runnable callback = ((RunnableBackCallback) this.callback).runnable;
        if(callback != null) {
            callback.run();
        }
    }
}

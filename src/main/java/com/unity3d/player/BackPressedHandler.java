/*
 * Holds a Runnable and wraps it in a RunnableBackCallback on register; unregister drops the
 * wrapper. A non-null callback marks the registered state that subclasses and dialogs check.
 */
package com.unity3d.player;

import backpress.BackPressedCallback;

class BackPressedHandler {

    protected boolean enabled = true;
    protected Runnable runnable;
    protected BackPressedCallback callback;

    protected BackPressedHandler(Runnable runnable) {
        callback = null;
        this.runnable = runnable;
    }

    protected void registerOnBackPressedCallback() {
        if (callback != null) return;
        callback = new RunnableBackCallback(runnable);
    }

    protected void unregisterOnBackPressedCallback() {
        callback = null;
    }
}

/*
 * Carries the Runnable that back handlers read after casting.
 */
package com.unity3d.player;

import backpress.BackPressedCallback;

final class RunnableBackCallback implements BackPressedCallback {
    final Runnable runnable;

    RunnableBackCallback(Runnable runnable) {
        this.runnable = runnable;
    }
}

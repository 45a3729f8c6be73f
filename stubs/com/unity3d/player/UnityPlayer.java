package com.unity3d.player;

import android.app.Activity;
import android.graphics.Rect;
import android.widget.FrameLayout;

/**
 * Stand-in for the game engine's player view, which is not rebuilt here: a plain FrameLayout that
 * keeps what the soft input code reports to it.
 */
public class UnityPlayer extends FrameLayout {

    private final Activity activity;
    public Boolean softInputVisible;
    public Rect softInputArea;
    public String softInputText;
    public int softInputStatus;

    public UnityPlayer(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void reportSoftInputIsVisible(boolean visible) {
        softInputVisible = visible;
    }

    public void reportSoftInputArea(Rect area) {
        softInputArea = area;
    }

    public void reportSoftInputStr(String text, int status) {
        softInputText = text;
        softInputStatus = status;
    }
}

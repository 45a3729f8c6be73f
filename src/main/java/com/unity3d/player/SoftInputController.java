package com.unity3d.player;

import android.widget.EditText;

/**
 * What the engine makes to open the soft keyboard over its player view.
 * <p>
 * mode is how the input ends when it is closed: DONE while the user edits, so the send button ends
 * it as done; back ends it as CANCELED and an outside touch on a dismissible keyboard as
 * LOST_FOCUS. setMode(mode, true) only sets the mode; setMode(mode, false) ends the input.
 * <p>
 * dismissible is the engine's wish that an outside touch may end the input; isDismissible() is
 * true only while that input is still open, so a dialog that is closing takes no more touches.
 */
final class SoftInputController {

    static final int DONE = 1;
    static final int CANCELED = 2;
    static final int LOST_FOCUS = 3;

    final UnityPlayer unityPlayer;
    final EditText editText;
    final boolean dismissible;
    private int mode = DONE;
    private SoftInputDialog dialog = null;

    SoftInputController(UnityPlayer unityPlayer, String initialText, boolean dismissible) {
        this.unityPlayer = unityPlayer;
        this.dismissible = dismissible;
        editText = new EditText(unityPlayer.getActivity());
        editText.setText(initialText);
    }

    /**
     * Shows a new dialog; hideInput keeps the text field invisible, singleLine keeps outside
     * touches from arriving.
     */
    void show(boolean hideInput, boolean singleLine) {
        mode = DONE;
        SoftInputDialog softInputDialog = new SoftInputDialog(unityPlayer.getActivity(), unityPlayer);
        dialog = softInputDialog;
        softInputDialog.show(this, hideInput, singleLine);
        softInputDialog.setCanceledOnTouchOutside(dismissible);
        softInputDialog.setOnCancelListener(canceled -> setMode(LOST_FOCUS, false));
        softInputDialog.show();
        softInputDialog.getWindow().getDecorView().addOnLayoutChangeListener(
                (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        unityPlayer.reportSoftInputArea(softInputDialog.getVisibleRect()));
    }

    boolean isDismissible() {
        return dismissible && dialog != null;
    }

    int getMode() {
        return mode;
    }

    void setMode(int mode, boolean keepOpen) {
        this.mode = mode;
        if (keepOpen || dialog == null) {
            return;
        }
        SoftInputDialog closing = dialog;
        dialog = null;
        closing.dismiss();
        unityPlayer.reportSoftInputStr(editText.getText().toString(), mode);
    }
}

package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

/**
 * The soft input dialog's content: the edited text with a send button at its right.
 */
final class SoftInputView extends RelativeLayout {

    public final EditText editText;
    public final Button sendButton;
    public final Rect hiddenPadding = new Rect(0, 0, 0, 0);
    public final Rect shownPadding = new Rect(16, 8, 16, 8);

    SoftInputView(Context context, EditText editText) {
        super(context);
        setBackgroundColor(Color.WHITE);
        // The controller keeps one EditText across shows, so it leaves the last dialog's view.
        if (editText.getParent() != null) {
            ((ViewGroup) editText.getParent()).removeView(editText);
        }
        this.editText = editText;
        editText.setTextColor(Color.BLACK);
        sendButton = new Button(context);
        sendButton.setId(View.generateViewId());
        sendButton.setText("Send");

        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(ALIGN_PARENT_RIGHT);
        buttonParams.addRule(CENTER_VERTICAL);
        addView(sendButton, buttonParams);

        LayoutParams editTextParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        editTextParams.addRule(LEFT_OF, sendButton.getId());
        editTextParams.addRule(CENTER_VERTICAL);
        addView(editText, editTextParams);
    }
}

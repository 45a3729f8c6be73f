/*
 * Bottom-anchored dialog that hosts a SoftInputView for typing over the UnityPlayer. show must
 * come first: it stores the controller, configures the window, and builds inputView, which
 * setInputHidden, getVisibleRect and touch filtering all rely on. It also registers a back handler
 * whose Runnable runs either through the platform dispatcher or through onBackPressed, and onStop
 * unregisters it. getVisibleRect reports keyboard visibility to the player, and touch dispatch is
 * filtered by the controller's dismissible state.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.window.OnBackInvokedDispatcher;

final class SoftInputDialog
        extends Dialog
        implements View.OnClickListener {
    protected UnityPlayer unityPlayer = null;
    protected Context context = null;
    protected SoftInputView inputView = null;
    protected SoftInputController controller = null;
    private BackPressedHandler backHandler = null;


    public final Rect getVisibleRect() {
        Rect rect = new Rect();
        unityPlayer.getWindowVisibleDisplayFrame(rect);

        int[] unityPlayerPos = new int[2];
        unityPlayer.getLocationOnScreen(unityPlayerPos);
        // x is the visible frame's left edge relative to the player; y places the input view's top
        // at the bottom of the visible frame.
        Point inputPos = new Point(rect.left - unityPlayerPos[0], rect.height() - inputView.getHeight());

        Point point = new Point();
        getWindow().getWindowManager().getDefaultDisplay().getSize(point);
        // 为捕获软键盘状态变化，需要 比较 实际可视区域高度 / 软键盘高度。
        // 这里名为 keyboardHeight，实则为 被软键盘 + 输入文本框高度 顶起来的高度。
        int unityPlayerHeight = unityPlayer.getHeight();
        int softinputBaseLine = unityPlayerHeight - point.y;
        int keyboardHeight = unityPlayerHeight - inputPos.y;
        // Expanding both sides, this reduces to comparing the visible frame height with the
        // display height. Example: player and display are both 2000 tall and the input view is
        // 100. A 1200 frame gives inputPos.y 1100 and keyboardHeight 900, which is not 0+100, so
        // the keyboard is reported visible. A 2000 frame gives 100, so it is reported hidden.
        if (keyboardHeight != softinputBaseLine + inputView.getHeight()) { // 弹起
            unityPlayer.reportSoftInputIsVisible(true);
        } else {
            unityPlayer.reportSoftInputIsVisible(false); // 收起
        }

        // Packs x, y, the input view width and keyboardHeight into the four Rect fields in that
        // order.
        return new Rect(inputPos.x, inputPos.y, inputView.getWidth(), keyboardHeight);
    }

    public final void setTransparentBackground() {
        ColorDrawable backgroundDrawable = new ColorDrawable(Color.TRANSPARENT);
        // Without VANILLA_ICE_CREAM_SUPPORT a plain transparent background is used. Otherwise it
        // is inset by the activity's display-cutout insets on the left, top and right, with zero
        // at the bottom.
        if(!PlatformSupport.VANILLA_ICE_CREAM_SUPPORT) {
            getWindow().setBackgroundDrawable(backgroundDrawable);
            return;
        }

        Activity activity = unityPlayer.getActivity();
        WindowInsets rootInsets = activity.getWindow().getDecorView().getRootWindowInsets();
        Insets insets = rootInsets.getInsets(WindowInsets.Type.displayCutout());
        InsetDrawable insetDrawable = new InsetDrawable(backgroundDrawable, insets.left, insets.top, insets.right, 0);
        getWindow().setBackgroundDrawable(insetDrawable);
    }

    /**
     * Makes this dialog the send button's click listener and installs the view as content; show
     * stores the returned view as inputView.
     */
    protected SoftInputView createSoftInputView(EditText editText) {
        SoftInputView softInputView = new SoftInputView(context, editText);
        softInputView.sendButton.setOnClickListener(this);
        setContentView(softInputView);
        return softInputView;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Events pass when the controller reports dismissible, or when the event is not
        // ACTION_OUTSIDE and the controller's dismissible field is false. Anything else is
        // consumed. For example, an outside touch while not dismissible returns true and goes
        // nowhere.
        if (controller.isDismissible() || (motionEvent.getAction() != MotionEvent.ACTION_OUTSIDE && !controller.dismissible)) {
            return super.dispatchTouchEvent(motionEvent);
        }

        return true;
    }

    @Override
    public final void onBackPressed() {
        // super is not called, so the dialog is not dismissed by default. Only the registered
        // Runnable runs, and after onStop nothing happens at all.
        if(backHandler != null && backHandler.callback != null) {
            Runnable callback = ((RunnableBackCallback) backHandler.callback).runnable;
            if(callback != null) {
                callback.run();
            }
        }
    }

    @Override
    public final void onClick(View view) {
        controller.setMode(controller.getMode(), false);
    }

    @Override
    public final void onStop() {
        // Clearing the handler here detaches it from the platform dispatcher, and the next show
        // creates a new one.
        if(backHandler != null) {
            backHandler.unregisterOnBackPressedCallback();
            backHandler = null;
        }
        super.onStop();
    }

    public SoftInputDialog(Context context, UnityPlayer unityPlayer) {
        super(context);
        this.context = context;
        this.unityPlayer = unityPlayer;
    }

    public final void show(SoftInputController softInputController, boolean hideInput, boolean isTypeSingleLine) {
        controller = softInputController;
        Window window = getWindow();
        // requestFeature must run before content is set, which is why it precedes
        // createSoftInputView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.x = 0;
        layoutParams.y = 0;
        window.setAttributes(layoutParams);
        setTransparentBackground();
        inputView = createSoftInputView(controller.editText);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // For multi-line input, touches outside pass to the windows behind and arrive here as
        // ACTION_OUTSIDE, which dispatchTouchEvent then filters.
        if(!isTypeSingleLine) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
        // Needs inputView, so it must follow createSoftInputView.
        setInputHidden(hideInput);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // PRIORITY_OVERLAY places this callback ahead of default-priority callbacks such as the
        // activity's own.
        backHandler = BackInvokedHandler.create(this, OnBackInvokedDispatcher.PRIORITY_OVERLAY, new SoftInputBackAction(this));
    }

    /**
     * Hiding shrinks the edit text and send button to a height of 1, applies hiddenPadding and
     * makes the view INVISIBLE, not GONE, so it stays laid out. Showing reverses this with
     * shownPadding and WRAP_CONTENT. Both children need RelativeLayout.LayoutParams for the casts
     * to succeed.
     */
    public final void setInputHidden(boolean hideInput) {
        SoftInputView softInputView = inputView;
        if (hideInput) {
            ViewGroup.LayoutParams editTextParams = softInputView.editText.getLayoutParams();
            ((RelativeLayout.LayoutParams) editTextParams).height = 1;
            softInputView.editText.setLayoutParams(editTextParams);
            ViewGroup.LayoutParams sendButtonParams = softInputView.sendButton.getLayoutParams();
            ((RelativeLayout.LayoutParams) sendButtonParams).height = 1;
            softInputView.sendButton.setLayoutParams(sendButtonParams);
            Rect paddingRect = softInputView.hiddenPadding;
            softInputView.setPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);
            softInputView.setVisibility(View.INVISIBLE);
        } else {
            softInputView.setVisibility(View.VISIBLE);
            Rect paddingRect = softInputView.shownPadding;
            softInputView.setPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);
            ViewGroup.LayoutParams editTextParams = softInputView.editText.getLayoutParams();
            ((RelativeLayout.LayoutParams) editTextParams).height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            softInputView.editText.setLayoutParams(editTextParams);
            ViewGroup.LayoutParams sendButtonParams = softInputView.sendButton.getLayoutParams();
            ((RelativeLayout.LayoutParams) sendButtonParams).height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            softInputView.sendButton.setLayoutParams(sendButtonParams);
        }
        // invalidate and requestLayout make the changed heights and padding take effect.
        softInputView.invalidate();
        softInputView.requestLayout();
    }
}

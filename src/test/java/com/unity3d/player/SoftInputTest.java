package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.window.OnBackInvokedCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SoftInputTest {

    private UnityPlayer player;

    @Before
    public void setUp() {
        // As an app with android:enableOnBackInvokedCallback="true" in its manifest.
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication().getApplicationInfo(),
                "setEnableOnBackInvokedCallback", ClassParameter.from(boolean.class, true));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The player becomes the activity's content view before any test shows input over it.
        player = new UnityPlayer(activity);
        activity.setContentView(player);
    }

    private static SoftInputDialog show(SoftInputController controller, boolean hideInput, boolean singleLine) {
        controller.show(hideInput, singleLine);
        // Idling runs whatever show posted to the main thread, so the dialog exists before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (SoftInputDialog) ShadowDialog.getLatestDialog();
    }

    private SoftInputDialog show(boolean dismissible, boolean hideInput, boolean singleLine) {
        // Each call builds a new controller whose initial text is "hello"; the first boolean is
        // its dismissible flag.
        return show(new SoftInputController(player, "hello", dismissible), hideInput, singleLine);
    }

    private static Map<OnBackInvokedCallback, Integer> backCallbacks(SoftInputDialog dialog) {
        // Reads private platform fields by reflection: the dialog's dispatcher wraps
        // mActualDispatcher, whose mAllCallbacks maps each registered callback to its priority.
        Object dispatcher = ReflectionHelpers.getField(dialog.getOnBackInvokedDispatcher(), "mActualDispatcher");
        return ReflectionHelpers.getField(dispatcher, "mAllCallbacks");
    }

    private static OnBackInvokedCallback backAdapter(Map<OnBackInvokedCallback, Integer> callbacks) {
        // orElseThrow fails the test when no BackInvokedAdapter is registered.
        return callbacks.keySet().stream().filter(c -> c instanceof BackInvokedAdapter).findFirst().orElseThrow();
    }

    private static MotionEvent touch(int action) {
        // A single-pointer event at (1, 1) with zero times and no meta state.
        return MotionEvent.obtain(0L, 0L, action, 1f, 1f, 0);
    }

    private static void assertPadding(Rect expected, View view) {
        assertEquals(expected, new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                view.getPaddingBottom()));
    }

    @Test
    public void showsTheTextAndSendHandsItToThePlayerAsDone() {
        // Not dismissible, input shown, single line.
        SoftInputDialog dialog = show(false, false, true);
        SoftInputView view = dialog.inputView;
        assertTrue(dialog.isShowing());
        assertEquals("hello", view.editText.getText().toString());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertPadding(view.shownPadding, view);

        view.editText.setText("typed");
        // Clicking send dismisses the dialog and reports the edited text, not the initial one,
        // with DONE.
        view.sendButton.performClick();

        assertFalse(dialog.isShowing());
        assertEquals("typed", player.softInputText);
        assertEquals(SoftInputController.DONE, player.softInputStatus);
    }

    @Test
    public void hiddenInputIsInvisibleAndOnePixelHigh() {
        // Hidden mode keeps the view in the layout but invisible, with both controls one pixel
        // high.
        SoftInputView view = show(false, true, true).inputView;

        assertEquals(View.INVISIBLE, view.getVisibility());
        assertPadding(view.hiddenPadding, view);
        assertEquals(1, view.editText.getLayoutParams().height);
        assertEquals(1, view.sendButton.getLayoutParams().height);
    }

    @Test
    public void backCancelsTheInputByBothPathsAcrossShows() {
        SoftInputController controller = new SoftInputController(player, "hello", false);
        SoftInputDialog dialog = show(controller, false, true);
        // The first cancel goes through onBackPressed.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        assertEquals("hello", player.softInputText);
        assertEquals(SoftInputController.CANCELED, player.softInputStatus);

        // Clearing the text makes the second report observable; otherwise the first cancel's
        // "hello" would already satisfy the asserts.
        player.softInputText = null;
        SoftInputDialog second = show(controller, false, true);
        // On the second show of the same controller, the back callback registered for this dialog
        // also cancels and again reports the initial text.
        backAdapter(backCallbacks(second)).onBackInvoked();
        assertFalse(second.isShowing());
        assertEquals("hello", player.softInputText);
        assertEquals(SoftInputController.CANCELED, player.softInputStatus);
    }

    @Test
    public void backCallbackIsRegisteredWhileShownAndUnregisteredOnStop() {
        SoftInputDialog dialog = show(false, false, true);
        Map<OnBackInvokedCallback, Integer> callbacks = backCallbacks(dialog);
        OnBackInvokedCallback adapter = backAdapter(callbacks);
        // 1000000 is OnBackInvokedDispatcher.PRIORITY_OVERLAY.
        assertEquals(1000000, (int) callbacks.get(adapter));

        dialog.onStop();
        assertFalse(callbacks.containsKey(adapter));
        // A second onStop and a back press after stopping neither throw, dismiss nor report
        // anything, so player.softInputText stays null.
        dialog.onStop();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertNull(player.softInputText);
    }

    @Test
    public void outsideTouchIsConsumedUnlessDismissible() {
        SoftInputDialog dialog = show(false, false, false);
        boolean[] reached = new boolean[1];
        dialog.getWindow().getDecorView().setOnTouchListener((view, event) -> reached[0] = true);
        // In a non-dismissible dialog an outside touch is consumed before it reaches the decor
        // view's listener, while an ordinary down touch still reaches it.
        assertTrue(dialog.dispatchTouchEvent(touch(MotionEvent.ACTION_OUTSIDE)));
        assertFalse(reached[0]);
        dialog.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        assertTrue(reached[0]);
        assertTrue(dialog.isShowing());

        SoftInputDialog dismissible = show(true, false, false);
        dismissible.dispatchTouchEvent(touch(MotionEvent.ACTION_OUTSIDE));
        // The dismissal and its LOST_FOCUS report are checked only after idling the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dismissible.isShowing());
        assertEquals("hello", player.softInputText);
        assertEquals(SoftInputController.LOST_FOCUS, player.softInputStatus);
    }

    @Test
    public void layoutChangeReportsTheKeyboardAreaToThePlayer() {
        SoftInputDialog dialog = show(false, false, true);

        // Showing the dialog already causes a layout, which reports visibility false and hands the
        // player a rectangle equal to getVisibleRect.
        assertEquals(Boolean.FALSE, player.softInputVisible);
        assertEquals(player.softInputArea, dialog.getVisibleRect());
    }
}

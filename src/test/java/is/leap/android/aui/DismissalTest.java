/*
 * Each test starts the SDK on one project, waits until its assist is on screen and element_seen
 * has been sent, then removes the assist in one way and checks that it is gone within a time
 * limit. The popup, the swipe and the anchor tap must also report the dismissal as an event
 * (element_action or anchor_click). The timed assist is checked only for going away by itself.
 */
package is.leap.android.aui;

import static org.junit.Assert.assertTrue;

import is.leap.android.aui.ui.assist.view.DraggableLayout;
import is.leap.android.aui.ui.assist.view.RippleAssistView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The ways an assist goes away: the user taps outside it, swipes it off, taps its anchor or sends
 * the answers of its survey page, or its time runs out.
 */
@RunWith(RobolectricTestRunner.class)
public class DismissalTest extends AuiHost {

    @Test
    public void outsideClickClosesAPopup() throws Exception {
        startWithProject("aui-popup");
        showPage();
        assertTrue(event("element_seen"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A click on the dialog's root view, not on the content inside it, is the tap outside; it
        // must be reported as element_action and close the dialog within 3 s.
        ShadowDialog.getLatestDialog().findViewById(R.id.leap_dialog_root).performClick();
        assertTrue(event("element_action"));
        assertTrue(step(() -> !ShadowDialog.getLatestDialog().isShowing(), 3000));
    }

    @Test
    public void swipeDismissesANotification() throws Exception {
        startWithProject("aui-notification");
        showPage();
        assertTrue(step(() -> shown(DraggableLayout.class) != null, 5000));
        assertTrue(event("element_seen"));

        // The user's finger drags the card up and off the top.
        DraggableLayout layout = (DraggableLayout) shown(DraggableLayout.class);
        android.view.View card = layout.getChildAt(0);
        // The drag starts at the card's centre; for example, a card with top 100 and height 200
        // gives y = 200.
        float x = card.getLeft() + card.getWidth() / 2f, y = card.getTop() + card.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 100 ms apart, each 40 px higher than the last, so the finger ends 400 px
            // above where it pressed.
            layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100 * i, android.view.MotionEvent.ACTION_MOVE, x, y - 40 * i, 0));
        }
        // The release lands at the same 400 px offset, 1.1 s after the press.
        layout.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1100, android.view.MotionEvent.ACTION_UP, x, y - 400, 0));
        assertTrue(event("element_action"));
        assertTrue(step(() -> shown(DraggableLayout.class) == null, 3000));
    }

    @Test
    public void autoDismissTakesTheAssistDown() throws Exception {
        startWithProject("aui-auto-dismiss");
        assertTrue(step(() -> shown(RippleAssistView.class) != null, 8000));
        assertTrue(event("element_seen"));
        // Nothing is done between showing and hiding, so the assist must go away by itself within
        // 5 s.
        assertTrue(step(() -> shown(RippleAssistView.class) == null, 5000));
    }

    @Test
    public void anchorClickTakesTheBeaconDown() throws Exception {
        startWithProject("aui-beacon");
        assertTrue(step(() -> shown(RippleAssistView.class) != null, 8000));
        assertTrue(event("element_seen"));
        // Let the core hook the anchor before the user taps it.
        step(() -> false, 1500);

        // The tap goes to the example button in the host's screen, not to the beacon's view, and
        // must be reported as anchor_click.
        screen.get().findViewById(is.leap.android.core.R.id.example_button).performClick();
        assertTrue(event("anchor_click"));
        assertTrue(step(() -> shown(RippleAssistView.class) == null, 5000));
    }
}

package is.leap.android.aui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.aui.f.m.DisableAssistantDialog;
import is.leap.android.aui.state.AuiState;
import is.leap.android.aui.ui.web.LeapJavascriptInterface;
import is.leap.android.aui.view.FloatingIconView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Discoveries on the example screen: the discovery starts its flow, whose icon floats on the screen
 * and, dragged to the bottom, asks whether to turn the assistant off, which disables the
 * discovery for good (SoundTest has the language sheet its page opens). A discovery that does not
 * start by itself offers its flow (opt-in, opt-out), or a menu of flows, on its page.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest extends AuiHost {

    @Test
    public void autoStartedFlowFloatsItsIconWhichCanDisable() throws Exception {
        startWithUi("example-api-key");
        LeapJavascriptInterface tip = showPage(null, "element_seen");
        tip.dispatchAction("action", CLOSE);
        assertTrue(event("element_action"));

        // The discovery on the button starts its flow by itself (autoStart): the flow's first stage shows.
        assertTrue(saved(), event("flow_opt_in") && event("flow_start"));
        showPage(tip, "element_seen");

        // The flow runs: its icon floats on the screen, at the right edge (leftAlign false).
        assertTrue(step(() -> shown(FloatingIconView.class) != null, 8000));
        View icon = shown(FloatingIconView.class);
        assertTrue(icon.getX() + " of " + AuiState.screenWidth, icon.getX() > AuiState.screenWidth / 2f);

        // Dragged to the bottom centre and let go there, it asks whether to turn the assistant off.
        View handle = find(icon, v -> v instanceof WebView && v.isShown());
        float x = icon.getX() + 10, y = icon.getY() + 10;
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            float mx = x + (icon.getRootView().getWidth() / 2f - x) * i / 5, my = y + (icon.getRootView().getHeight() - 40 - y) * i / 5;
            handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, mx, my, 0));
            step(() -> false, 50);
        }
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, icon.getRootView().getWidth() / 2f, icon.getRootView().getHeight() - 40, 0));
        assertTrue(step(() -> ShadowDialog.getLatestDialog() instanceof DisableAssistantDialog && ShadowDialog.getLatestDialog().isShowing(), 3000));
        // Yes disables the discovery: its flow does not come back.
        ShadowDialog.getLatestDialog().findViewById(R.id.leap_txt_yes_wrapper).performClick();
        assertTrue(saved(), event("flow_disable"));
        assertTrue(step(() -> !ShadowDialog.getLatestDialog().isShowing(), 3000));
        assertFalse(step(() -> shown(FloatingIconView.class) != null, 4000));
    }

    @Test
    public void optInStartsTheOfferedFlow() throws Exception {
        startWithProject("aui-opt-in");
        // The discovery does not start its flow by itself: its page offers it (seen as flow_start).
        LeapJavascriptInterface offer = showPage(null, "flow_start");
        offer.dispatchAction("action", "{\"type\":\"action\",\"body\":{\"optIn\":true}}");
        assertTrue(saved(), event("flow_opt_in"));
        // The flow's first stage shows.
        showPage(offer, "element_seen");
    }

    @Test
    public void flowMenuStartsTheChosenFlow() throws Exception {
        startWithProject("aui-menu");
        // The menu's page offers the flows of its connected projects; the user picks one.
        LeapJavascriptInterface menu = showPage(null, "flow_start");
        menu.dispatchAction("action", "{\"type\":\"action\",\"body\":{\"optIn\":true,\"projectId\":\"aui-menu-flow\"}}");
        assertTrue(saved(), event("flow_opt_in"));
        // The chosen flow's first stage shows.
        showPage(menu, "element_seen");
    }

    @Test
    public void optOutDismissesTheOffer() throws Exception {
        startWithProject("aui-opt-in");
        LeapJavascriptInterface offer = showPage(null, "flow_start");
        offer.dispatchAction("action", CLOSE);
        assertTrue(saved(), event("flow_opt_out"));
        assertTrue(step(() -> page() == null, 3000));
    }

    private LeapJavascriptInterface showPage(LeapJavascriptInterface previous, String seen) throws InterruptedException {
        LeapJavascriptInterface page = showPage(previous);
        assertTrue(saved(), event(seen));
        return page;
    }
}

package is.leap.android.creator;

import static is.leap.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import is.leap.android.creator.ui.preview.activity.LeapScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 2: the floating icon, the home drawer driven by the config state, and the creator's states
 * as the user moves between them; the overlay-permission dialog when the app may not draw overlays.
 */
@RunWith(RobolectricTestRunner.class)
public class CreatorOverlayTest extends CreatorHost {

    @Test
    public void iconOpensTheHomeDrawerAndTheDrawerLeadsToPreview() throws Exception {
        startCreator();
        assertTrue(waitFor(() -> window("FloatingView") != null, 5000));
        View icon = window("FloatingView");
        // REST: only the home button.
        assertEquals(View.GONE, icon.findViewById(R.id.layout_creator_icon_mode_bottom).getVisibility());

        // HOME: the icon goes, the drawer shows the buttons of a fetched config.
        icon.findViewById(R.id.layout_creator_wfx_home).performClick();
        waitFor(() -> false, 500);
        assertNull(window("FloatingView"));
        Dialog home = ShadowDialog.getLatestDialog();
        assertTrue(home.isShowing());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_home_button).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_progress).getVisibility());
        assertEquals("1.0", ((TextView) home.findViewById(R.id.txt_app_version_name)).getText().toString());

        // The cross: back to REST.
        home.findViewById(R.id.img_cross).performClick();
        assertTrue(waitFor(() -> !home.isShowing() && window("FloatingView") != null, 3000));

        // HOME, then preview projects: PREVIEW shows the preview button under the home button.
        window("FloatingView").findViewById(R.id.layout_creator_wfx_home).performClick();
        waitFor(() -> false, 500);
        Dialog home2 = ShadowDialog.getLatestDialog();
        home2.findViewById(R.id.layout_preview_projects).performClick();
        assertTrue(waitFor(() -> !home2.isShowing() && window("FloatingView") != null, 3000));
        View bottom = window("FloatingView").findViewById(R.id.layout_creator_icon_mode_bottom);
        assertEquals(View.VISIBLE, bottom.getVisibility());

        // Leaving the screen hides the icon; coming back shows the same state.
        screen.pause();
        assertNull(window("FloatingView"));
        screen.resume();
        assertEquals(View.VISIBLE, window("FloatingView").findViewById(R.id.layout_creator_icon_mode_bottom).getVisibility());

        // The preview button opens the QR scanner.
        window("FloatingView").findViewById(R.id.layout_creator_icon_mode_bottom).performClick();
        Intent scanner = shadowOf(app).getNextStartedActivity();
        assertNotNull(scanner);
        assertEquals(LeapScannerActivity.class.getName(), scanner.getComponent().getClassName());
    }

    @Test
    public void withoutOverlayPermissionItAsksForIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        startCreator();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.wfx_permission_dialog_root) != null, 5000));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNull(window("FloatingView"));

        ask.findViewById(R.id.btn_right).performClick();
        Intent settings = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(ask.isShowing());

        // The user comes back without granting it, and declines.
        screen.pause();
        screen.resume();
        waitFor(() -> false, 500);
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.btn_left).performClick();
        assertEquals(app.getString(R.string.wfx_message_permission_not_granted), ShadowToast.getTextOfLatestToast());

        // Granted in settings: the next resume shows the icon.
        ShadowSettings.setCanDrawOverlays(true);
        screen.pause();
        screen.resume();
        assertNotNull(window("FloatingView"));
    }
}

package is.leap.android.creator.debug;

import static is.leap.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import is.leap.android.creator.CreatorHost;
import is.leap.android.creator.R;
import is.leap.android.creator.ui.debug.home.activity.DebugToolsActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The debugging tools reached as a user reaches them: the creator started by the host, a tap on its
 * floating icon, then "debugging tools" in the home drawer. The screens behind it are opened by the
 * taps that open them; each started screen is then created and resumed as the system would.
 */
public abstract class DebugToolsHost extends CreatorHost {

    protected DebugToolsActivity openDebugTools() throws Exception {
        startCreator();
        assertTrue("creator icon", waitFor(() -> window("FloatingView") != null, 5000));
        window("FloatingView").findViewById(R.id.layout_creator_wfx_home).performClick();
        assertTrue("home drawer", waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            View tools = d == null ? null : d.findViewById(R.id.layout_debugging_tools);
            return d.isShowing() && tools != null && tools.isShown();
        }, 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_debugging_tools).performClick();
        return next(DebugToolsActivity.class);
    }

    /** The screen the last tap started, created and resumed. */
    protected <T extends Activity> T next(Class<T> type) throws Exception {
        Intent[] started = {null};
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 5000);
        assertNotNull("no screen started for " + type.getSimpleName(), started[0]);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** The user types into the edit dialog the last tap opened and presses its positive button. */
    protected static void typeInDialog(String text) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Lets the main looper run what is due (posted toasts, layout, animations). */
    protected static void idle() throws Exception {
        waitFor(() -> false, 300);
    }
}

package is.leap.android.aui;

import static org.junit.Assert.assertTrue;


import is.leap.android.aui.f.m.LeapWebView;
import is.leap.android.aui.ui.web.LeapJavascriptInterface;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * Each assist type 005 has a presenter for, from its own project of the stand-in's example-aui-key
 * (the host starts the SDK with that project), detected on the example screen's button: the
 * assist is in the view tree, the core counts it seen, and the user's action on its page reaches
 * the core.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AssistTypesTest extends AuiHost {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> types() {
        return Arrays.asList(new Object[][]{{"beacon"}, {"bottomup"}, {"drawer"}, {"carousel"}, {"fullscreen"}, {"spot"},
                {"highlight-with-desc"}, {"notification"}, {"finger-ripple"}, {"popup"}, {"slide-in"}, {"swipe-left"},
                {"label"}, {"tooltip"}, {"ping"}});
    }

    private final String project;

    public AssistTypesTest(String project) {
        this.project = project;
    }

    @Test
    public void shownAndActedOn() throws Exception {
        startWithProject("aui-" + project);

        // A web assist shows once its page reports its size; the others show at once.
        boolean web = step(() -> page() != null, 5000);
        LeapJavascriptInterface page = page();
        if (web) page.forceSize(200, 60);
        assertTrue(project + " shown", step(() -> web ? shown(v -> v instanceof LeapWebView && v.isShown()) != null
                : shown(v -> v.getClass().getName().startsWith("is.leap.android.aui.") && v.isShown()) != null, 5000));
        assertTrue(project + " seen", event("element_seen"));

        // The page's close button (the cross). The page-less types (beacon, finger ripple, swipe) are
        // acted on by a tap on their anchor (DismissalTest).
        if (web) {
            page.dispatchAction("action", CLOSE);
            assertTrue(project + " acted on", event("element_action"));
        }
    }
}

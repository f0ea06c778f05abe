/*
 * Checks two rules the debug tools rely on. Developer mode must accept a base URL that ends in a
 * slash, store it in its preferences and point ApiUtils at it. The validation checks must reach
 * onComplete even when an endpoint has no URL, reporting only on endpoints that were actually
 * called.
 */
package is.leap.android.creator.debug;

import static is.leap.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import is.leap.android.creator.R;
import is.leap.android.creator.data.LeapCreatorCache;
import is.leap.android.creator.model.debug.ApiState;
import is.leap.android.creator.model.debug.ValidationEndPoint;
import is.leap.android.creator.networking.ApiUtils;
import is.leap.android.creator.networking.ValidationApi;
import is.leap.android.creator.ui.debug.developer.DeveloperModeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the debugging tools rest on. */
@RunWith(RobolectricTestRunner.class)
public class DebugRulesTest extends DebugToolsHost {

    /** Developer mode takes a base URL with a trailing "/" (DebugToolsTest: not without); the creator's calls then go there. */
    @Test
    public void baseUrlWithATrailingSlashIsTaken() throws Exception {
        startCreator();
        // DeveloperModeActivity is built directly, not through the home drawer, since only its
        // base URL editor is used.
        DeveloperModeActivity dev = Robolectric.buildActivity(DeveloperModeActivity.class).setup().get();
        String other = server.baseUrl + "other/";

        dev.findViewById(R.id.txt_base_url).performClick();
        typeInDialog(other);
        // An accepted URL shows in three places: the confirmation toast, ApiUtils' URL and the
        // dev_mode_base_url preference.
        assertEquals("Base Url changed to " + other, ShadowToast.getTextOfLatestToast());
        assertEquals(other, ApiUtils.INSTANCE.getUrl());
        assertEquals(other, app.getSharedPreferences("leap_dev_mode_shared_pref", 0).getString("dev_mode_base_url", null));
        // Puts the creator's base URL back to the test server for anything that runs after.
        LeapCreatorCache.INSTANCE.setCREATOR_BASE_URL(server.baseUrl);
    }

    /** An endpoint without a url makes no call and does not hold up the end of the checks. */
    @Test
    public void checksCompleteWhenAnEndpointHasNoUrl() throws Exception {
        List<String> results = new ArrayList<>();
        // A one-element array lets the anonymous callback set the flag that the wait's lambda
        // reads.
        boolean[] complete = {false};
        // Position 0 has a null url. Position 1 points at a file the server does not have, so it
        // answers 404.
        new ValidationApi().makeApiCalls(Arrays.asList(
                new ValidationEndPoint("no url", null, null, null, ApiState.LOADING.INSTANCE, ""),
                new ValidationEndPoint("missing file", server.baseUrl + "vendor/none.json", null, null, ApiState.LOADING.INSTANCE, "")),
                new ValidationApi.ApiCallback() {
                    @Override
                    public void onApiResponse(int position, String responseMsg, ApiState apiState) {
                        // Additions are synchronized on the list itself, so the callback can run
                        // on any thread.
                        synchronized (results) { results.add(position + " " + apiState + " " + responseMsg); }
                    }

                    @Override
                    public void onComplete() {
                        complete[0] = true;
                    }
                });
        assertTrue(waitFor(() -> complete[0], 10000));
        // Exactly one result comes back, and it is for position 1. The url-less endpoint reports
        // nothing, yet onComplete still arrived.
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("1 ERROR code=404"));
    }
}

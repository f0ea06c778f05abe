package is.leap.android.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import is.leap.android.core.ApiKeyMatchBroadcaster;
import is.leap.android.core.data.LeapCoreCache;

import is.leap.android.creator.data.LeapCreatorCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5: the host's other calls. updateWebViewScale keeps a positive scale once the creator has
 * started; disable() takes the creator's UI down and stops it following the host's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class CreatorApiTest extends CreatorHost {

    @Test
    public void webViewScaleAndDisable() throws Exception {
        LeapCreator.updateWebViewScale(2f);
        LeapCreator.init(app);
        LeapCreator.updateWebViewScale(2f);
        assertEquals(0f, LeapCreatorCache.webViewScale, 0f);

        startCreator();
        LeapCreator.updateWebViewScale(0f);
        assertEquals(0f, LeapCreatorCache.webViewScale, 0f);
        LeapCreator.updateWebViewScale(2.5f);
        assertEquals(2.5f, LeapCreatorCache.webViewScale, 0f);

        // Enabled, the creator hides its icon while the host's screen is paused.
        assertNotNull(window("FloatingView"));
        screen.pause();
        assertNull(window("FloatingView"));
        screen.resume();
        assertNotNull(window("FloatingView"));

        // Disabled, the icon is gone and stays gone through the host's screens.
        LeapCreator.disable();
        assertFalse(LeapCreatorCache.isLeapCreatorEnabled);
        assertNull(window("FloatingView"));
        screen.pause();
        screen.resume();
        assertNull(window("FloatingView"));
        // A second start is ignored: the creator stays disabled.
        LeapCreator.start("example-api-key");
        assertFalse(LeapCreatorCache.isLeapCreatorEnabled);
        assertTrue(LeapCreatorCache.webViewScale > 0f);
        // The core's key match starts the creator again, icon and all.
        ApiKeyMatchBroadcaster.sendMatchingApiKey(LeapCoreCache.sessionId);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LeapCreatorCache.isLeapCreatorEnabled);
        assertNotNull(window("FloatingView"));
    }
}

/*
 * Checks how an API key's prefix picks the creator's base URL and SDK flavour, and that a
 * developer-mode base URL takes precedence over the prefix.
 */
package is.leap.android.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import is.leap.android.creator.data.LeapCreatorCache;
import is.leap.android.creator.data.LeapCreatorSharedPref;
import is.leap.android.creator.managers.ApiKeyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: which server a key goes to. */
@RunWith(RobolectricTestRunner.class)
public class CreatorRulesTest extends CreatorHost {

    @Test
    public void keyPrefixChoosesTheServerUnlessDeveloperModeSetsOne() throws Exception {
        LeapCreator.init(app);
        ApiKeyManager keys = new ApiKeyManager(LeapCreatorSharedPref.getInstance());

        // While developer mode holds a base URL, here the test server's, a sandbox key goes there,
        // but the flavour still follows the prefix: dev.
        keys.processAndSetApiKey("sandbox:key");
        assertEquals(server.baseUrl, LeapCreatorCache.INSTANCE.getCREATOR_BASE_URL());
        assertEquals("dev", LeapCreatorCache.INSTANCE.getCREATOR_SDK_FLAVOUR());

        // With the developer-mode URL cleared, the prefix decides: sandbox goes to dev, uat goes
        // to uat, and no prefix goes to prod. The unprefixed key is stored as is.
        LeapCreatorSharedPref.getInstance().setDevModeBaseUrl(null);
        keys.processAndSetApiKey("sandbox:key");
        assertEquals("https://dev-api.example/", LeapCreatorCache.INSTANCE.getCREATOR_BASE_URL());
        keys.processAndSetApiKey("uat:key");
        assertEquals("https://uat-api.example/", LeapCreatorCache.INSTANCE.getCREATOR_BASE_URL());
        keys.processAndSetApiKey("key");
        assertEquals("https://prod-api.example/", LeapCreatorCache.INSTANCE.getCREATOR_BASE_URL());
        assertEquals("key", keys.getAPIKey());
        assertTrue(LeapCreatorCache.INSTANCE.getCREATOR_SDK_FLAVOUR().equals("prod"));
    }
}

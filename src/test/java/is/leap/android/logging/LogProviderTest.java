/*
 * Robolectric tests of the log store: LogUtils writes a session and three entries through
 * WfxLogContentProvider, then reads them back with paging, a type filter and both orders, and the
 * provider is queried directly for the session's columns. The same test then checks that a
 * duplicate session id inserts nothing and that deleting the oldest session removes its entries,
 * so each step relies on the rows the earlier steps left. A second test checks that delete on a
 * path the provider doesn't serve throws.
 */
package is.leap.android.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import is.leap.android.logging.model.WfxLogEntry;
import is.leap.android.logging.model.WfxLogEntryBuilder;
import is.leap.android.logging.model.WfxLogSession;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an entry through the builder only to get an id, then copies it with the given
     * timestamp so tests choose the order; fields other than session, type, "core" and title are
     * null.
     */
    private WfxLogEntry entry(String session, String type, long timestamp, String title) {
        WfxLogEntry built = new WfxLogEntryBuilder(session, type, "core").setTitle(title).build();
        return new WfxLogEntry(built.getId(), session, timestamp, type, null, "core", title, null, null, null);
    }

    @Test
    public void logUtilsWritesSessionsAndEntriesThatTheProviderPagesFiltersAndSorts() {
        LogUtils.insertLogSessionInfo(context, new WfxLogSession("s1", 1L, null, null, "1.11.21", "1.0"));
        LogUtils.insertLog(context, entry("s1", "CONFIG", 10L, "first"));
        // Inserted out of time order (30 before 20), so the sorted results show ordering by
        // timestamp rather than by insert order.
        LogUtils.insertLogList(context, Arrays.asList(entry("s1", "FINDER", 30L, "third"), entry("s1", "CONFIG", 20L, "second")));

        List<WfxLogEntry> all = LogUtils.fetchLogList(context, 0, 10, null, "DESC");
        assertEquals(Arrays.asList("third", "second", "first"), Arrays.asList(all.get(0).getTitle(), all.get(1).getTitle(), all.get(2).getTitle()));
        // The arguments are offset, then count: ascending order is first, second, third, so
        // skipping 1 and taking 1 gives "second".
        assertEquals(1, LogUtils.fetchLogList(context, 1, 1, null, "ASC").size());
        assertEquals("second", LogUtils.fetchLogList(context, 1, 1, null, "ASC").get(0).getTitle());
        // Only the two CONFIG entries, at timestamps 10 and 20, pass the type filter.
        List<WfxLogEntry> config = LogUtils.fetchLogList(context, 0, 10, Collections.singletonList("CONFIG"), "ASC");
        assertEquals(2, config.size());
        assertEquals(1, LogUtils.INSTANCE.getSessionCount(context));

        LogUtils.updateLogSessionInfo(context, "s1", 99L, "{\"reason\":\"end\"}");
        ContentResolver resolver = context.getContentResolver();
        // The provider answers under the host's package (getContentAuthority), as the merged manifest declares it.
        try (Cursor c = resolver.query(WfxLogContentProvider.Companion.getSessionContentUri(context), null, null, null, null)) {
            c.moveToFirst();
            assertEquals(99L, c.getLong(c.getColumnIndexOrThrow("endedAt")));
            assertEquals("1.11.21", c.getString(c.getColumnIndexOrThrow("sdkVersion")));
            assertEquals("1.0", c.getString(c.getColumnIndexOrThrow("appVersion")));
        }

        // A session whose id already exists is skipped.
        ContentValues again = new ContentValues();
        again.put("id", "s1");
        again.put("createdAt", 5L);
        // ContentResolver.insert returns the provider's answer, so null means no row was added for
        // the duplicate id.
        assertNull(resolver.insert(WfxLogContentProvider.Companion.getSessionContentUri(context), again));

        // Deleting the session cascades to its entries.
        LogUtils.INSTANCE.deleteOldestSession(context);
        assertEquals(0, LogUtils.INSTANCE.getSessionCount(context));
        assertEquals(0, LogUtils.fetchLogList(context, 0, 10, null, "ASC").size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void deleteOnAnUnknownUriThrows() {
        // The authority is the package name plus ".WfxLogContentProvider". The provider rejects
        // the "unknown" path with IllegalArgumentException, which reaches the caller.
        context.getContentResolver().delete(Uri.parse("content://" + context.getPackageName() + ".WfxLogContentProvider/unknown"), null, null);
    }
}

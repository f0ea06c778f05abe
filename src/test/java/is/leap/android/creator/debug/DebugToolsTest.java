/*
 * Walks each debug tool the way a user reaches it: from the creator's home drawer into
 * DebugToolsActivity and the screens its buttons start. Each test checks what the tool sends to
 * the server or shows. The tests cover log recording and upload, and the network API checks with
 * their shared report. They also cover user properties and stored projects read from the core's
 * preferences, and developer mode's edits with the UI broadcasts they send. Then come paged and
 * filtered live logs, and creator errors sent to the exception API. The helpers build list rows
 * through the adapter, so any position can be read or tapped.
 */
package is.leap.android.creator.debug;

import static is.leap.example.ExampleHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import is.leap.android.core.LeapCore;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.creator.LeapCreatorInternal;
import is.leap.android.creator.R;
import is.leap.android.creator.data.LeapCreatorCache;
import is.leap.android.creator.model.debug.ApiState;
import is.leap.android.creator.model.debug.ValidationEndPoint;
import is.leap.android.creator.ui.debug.developer.DeveloperModeActivity;
import is.leap.android.creator.ui.debug.home.activity.DebugToolsActivity;
import is.leap.android.creator.ui.debug.home.activity.NetworkApiDetailActivity;
import is.leap.android.creator.ui.debug.home.fragment.NetworkApiFragment;
import is.leap.android.creator.ui.debug.home.fragment.UserDataFragment;
import is.leap.android.creator.ui.debug.logging.LiveLoggingActivity;
import is.leap.android.creator.ui.debug.logging.refresh.WfxSwipeRefreshLayout;
import is.leap.android.creator.ui.debug.projects.activity.ProjectActivity;
import is.leap.android.creator.ui.debug.userProps.activity.UserPropertiesActivity;
import is.leap.android.logging.LogUtils;
import is.leap.android.logging.model.WfxLogEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The creator's debug tools, each reached from the creator's home drawer against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DebugToolsTest extends DebugToolsHost {

    @Test
    public void debugToolsHostsItsSectionsAndUploadsTheLogDatabase() throws Exception {
        DebugToolsActivity tools = openDebugTools();
        FragmentManager fragments = tools.getSupportFragmentManager();
        // Both sections are fragments, each hosted in its own container on the debug tools screen.
        assertTrue(fragments.findFragmentById(R.id.fragment_container_user_data) instanceof UserDataFragment);
        assertTrue(fragments.findFragmentById(R.id.fragment_container_network_api) instanceof NetworkApiFragment);

        // Recording on: the core starts writing its log database at once.
        tools.findViewById(R.id.switch_record_logs).performClick();
        // The session count becomes positive once the core has written its first session to the
        // log database.
        assertTrue(waitFor(() -> LogUtils.INSTANCE.getSessionCount(app) > 0, 5000));
        tools.findViewById(R.id.btn_upload_logs).performClick();

        // The upload is multipart. The server records its status and parts, and the log-file part
        // must not be empty.
        JSONObject upload = server.received("alfred/api/v1/device/logs", null, 1).getJSONObject(0);
        assertEquals(200, upload.getInt("status"));
        JSONObject part = upload.getJSONArray("parts").getJSONObject(0);
        assertEquals("log-file", part.getString("name"));
        assertTrue(part.getInt("size") > 0);
        TextView status = tools.findViewById(R.id.wfx_txt_log_status);
        // The status line carries the file id the server returned. After the upload the button is
        // enabled again.
        assertTrue(waitFor(() -> status.getText().toString().matches("Logs uploaded\\. File id: .+"), 5000));
        assertTrue(tools.findViewById(R.id.btn_upload_logs).isEnabled());
    }

    @Test
    public void networkApisListEachEndpointOpenItsDetailAndShareTheReport() throws Exception {
        DebugToolsActivity tools = openDebugTools();
        List<ValidationEndPoint> endPoints = LeapCreatorCache.INSTANCE.getValidationEndPointList();
        // Both endpoints start in LOADING. The list is read only after neither is, and idle lets
        // the adapter redraw.
        assertTrue(waitFor(() -> endPoints.get(0).getApiState() != ApiState.LOADING.INSTANCE
                && endPoints.get(1).getApiState() != ApiState.LOADING.INSTANCE, 10000));
        idle();
        ListView list = tools.findViewById(R.id.list_view_network_api);
        // Row 0's endpoint answers successfully, so it shows the done icon.
        assertEquals(R.drawable.ic_wfx_done, statusIcon(row(list, 0)));
        // The creator API asked without a key answers 401: that row shows failed.
        assertEquals(R.drawable.ic_wfx_error, statusIcon(row(list, 1)));

        // Tapping the failed row starts its detail screen, which repeats the error icon and shows
        // the 401 in its output.
        row(list, 1).performClick();
        NetworkApiDetailActivity detail = next(NetworkApiDetailActivity.class);
        assertEquals("Creator API without key", ((TextView) detail.findViewById(R.id.txt_api_title_label)).getText().toString());
        assertEquals(R.drawable.ic_wfx_error, statusIcon(detail.getWindow().getDecorView()));
        assertTrue(((TextView) detail.findViewById(R.id.txt_api_detail_output)).getText().toString().contains("code=401"));

        tools.findViewById(R.id.btn_share_report).performClick();
        // The shared report is tagged with this device's UID. It lists each endpoint's result in
        // list order: SUCCESS, then ERROR, matching the icons above.
        JSONObject report = server.received("alfred/api/v1/device/setup-reports", null, 1).getJSONObject(0);
        assertEquals(LeapCreatorCache.INSTANCE.getLeapUID(), report.getJSONObject("headers").getString("x-leap-id"));
        JSONObject body = report.getJSONObject("body");
        assertEquals("2.2.4", body.getJSONObject("wfxSdkMetadata").getString("creatorSdkVersion"));
        JSONArray results = body.getJSONArray("validationEndpointResults");
        assertEquals("SUCCESS", results.getJSONObject(0).getString("apiState"));
        assertEquals("ERROR", results.getJSONObject(1).getString("apiState"));
        assertTrue(waitFor(() -> "Report sent".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void userPropertiesListWhatTheCoreStored() throws Exception {
        DebugToolsActivity tools = openDebugTools();
        // The test waits until the core's cache holds the flushed property before opening the
        // properties screen.
        LeapCore.flush(Collections.singletonMap("plan", "gold"), 0);
        assertTrue(waitFor(() -> "gold".equals(LeapCoreCache.getCustomProperties().get("plan")), 5000));

        tools.findViewById(R.id.btn_user_properties).performClick();
        UserPropertiesActivity props = next(UserPropertiesActivity.class);
        idle();
        // The user id shown is the leap_id the core stored in its shared preferences.
        assertEquals(app.getSharedPreferences("leap_shared_pref", 0).getString("leap_id", null),
                ((TextView) props.findViewById(R.id.txt_user_id)).getText().toString());
        // The default list includes the session count the core saved in its property preferences,
        // shown as Session count=N.
        List<String> defaults = rows(props.findViewById(R.id.list_view));
        String sessions = String.valueOf(app.getSharedPreferences("leap_property_shared_pref", 0).getInt("sessionCount", -1));
        assertTrue(defaults.toString(), defaults.contains("Session count=" + sessions));

        // The custom tab lists only the one property flushed above.
        props.findViewById(R.id.btn_custom).performClick();
        idle();
        assertEquals(Collections.singletonList("plan=gold"), rows(props.findViewById(R.id.list_view)));
    }

    @Test
    public void projectsListTheCoreStoredProjectsAndOpenTheirDetail() throws Exception {
        DebugToolsActivity tools = openDebugTools();
        // The wait holds until the core's stored user state names the flow, so the projects screen
        // opens only after both projects are saved.
        assertTrue(waitFor(() -> app.getSharedPreferences("leap_shared_pref", 0).getString("userState", "").contains("Example flow"), 8000));

        tools.findViewById(R.id.btn_project_frequencies).performClick();
        ProjectActivity projects = next(ProjectActivity.class);
        // Rows are read from the list's children, so the wait is for two laid-out rows.
        assertTrue(waitFor(() -> {
            ListView l = projects.findViewById(R.id.list_view);
            return l != null && l.getChildCount() == 2;
        }, 5000));
        ListView list = projects.findViewById(R.id.list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_name)).getText().toString());
        assertTrue(names.toString(), names.contains("Example project") && names.contains("Example flow"));

        // Tapping a project replaces the list on the same screen with its attributes, and the
        // toolbar takes the project's name.
        list.getChildAt(names.indexOf("Example flow")).performClick();
        idle();
        assertEquals("Example flow", ((TextView) projects.findViewById(R.id.txt_toolbar_title)).getText().toString());
        List<String> attributes = rows(projects.findViewById(R.id.list_view));
        assertTrue(attributes.toString(), attributes.contains("Project Id=example-flow-deployment"));
    }

    @Test
    public void developerModeEditsItsPreferencesAndSendsTheUiItsBroadcasts() throws Exception {
        DebugToolsActivity tools = openDebugTools();
        tools.findViewById(R.id.btn_developer_mode).performClick();
        DeveloperModeActivity dev = next(DeveloperModeActivity.class);
        TextView baseUrl = dev.findViewById(R.id.txt_base_url);
        // The base URL shown is the creator's current one, the test server's.
        assertEquals(server.baseUrl, baseUrl.getText().toString());

        baseUrl.performClick();
        // A URL without a trailing slash is refused with a toast, and the creator's base URL stays
        // as it was.
        typeInDialog("https://127.0.0.1:1/no-slash");
        assertEquals("Base Url should end with slash i.e. /", ShadowToast.getTextOfLatestToast());
        assertEquals(server.baseUrl, LeapCreatorCache.INSTANCE.getCREATOR_BASE_URL());

        // A custom property added and flushed goes out with the core's next config fetch.
        dev.findViewById(R.id.btn_add).performClick();
        // btn_add adds one editable row as the first child. It is filled in and then flushed.
        idle();
        View row = ((ListView) dev.findViewById(R.id.custom_prop_edit_list_view)).getChildAt(0);
        ((EditText) row.findViewById(R.id.edit_prop_key)).setText("tier");
        ((EditText) row.findViewById(R.id.edit_prop_value)).setText("beta");
        dev.findViewById(R.id.btn_flush).performClick();
        // Passes once any recorded config fetch has tier=beta in its body. JSON errors are
        // rethrown unchecked, so a malformed record fails the test instead of counting as not yet.
        assertTrue(waitFor(() -> {
            try {
                JSONArray fetches = server.received("odin/api/v1/config/fetch");
                for (int i = 0; i < fetches.length(); i++) {
                    if ("beta".equals(fetches.getJSONObject(i).getJSONObject("body").optString("tier"))) return true;
                }
                return false;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 8000));

        dev.findViewById(R.id.txt_app_locale).performClick();
        typeInDialog("hin");
        // The locale set here is read back from the core through the creator.
        assertTrue(waitFor(() -> "hin".equals(LeapCreatorInternal.getInstance().getLeapCoreData().getAppLocaleFromCore()), 5000));

        dev.findViewById(R.id.txt_embed_project).performClick();
        // Embedding a project is checked only by its broadcast below.
        typeInDialog("example-flow-deployment");

        ((Switch) dev.findViewById(R.id.switch_enable_logs)).setChecked(true);
        // Turning the switch on enables console logging in the core.
        assertTrue(waitFor(() -> LeapCoreCache.isConsoleLoggingEnabled, 5000));

        // Each edit above sends its own action to the UI's control receiver. All four must be
        // there, in any order.
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("is.leap.android.aui.AUIControlReceiver".equals(i.getAction())) sent.add(i.getStringExtra("ACTION"));
        }
        assertTrue(sent.toString(), sent.containsAll(java.util.Arrays.asList(
                "devModeFlushProperties", "devModeSetAppLocale", "devModeEmbedProject", "enableLogs")));
    }

    @Test
    public void liveLoggingPagesRefreshesAndFiltersTheLogProvider() throws Exception {
        DebugToolsActivity tools = openDebugTools();
        tools.findViewById(R.id.switch_record_logs).performClick();
        // Recording must be on so there is a log database and a session for the inserted entries.
        assertTrue(waitFor(() -> LogUtils.INSTANCE.getSessionCount(app) > 0, 5000));
        // More than a page of entries, as the UI's logger and the core's finder write them.
        List<WfxLogEntry> entries = new ArrayList<>();
        // Dated an hour ahead, so they stay the newest while the core's finder keeps writing.
        long t = System.currentTimeMillis() + 3600000;
        // Sixty entries alternate. Odd i are Finder entries from CORE and even i are Output
        // entries from AUI, so there are thirty Finder entries and the last is entry 59.
        for (int i = 0; i < 60; i++) {
            entries.add(new WfxLogEntry("out-" + i, LeapCoreCache.sessionId, t + i, i % 2 == 1 ? "Finder" : "Output", null,
                    i % 2 == 1 ? "CORE" : "AUI", "entry " + i, null, null, null));
        }
        LogUtils.insertLogList(app, entries);
        // total is read after the insert, so it also counts whatever the core logged.
        int total = LogUtils.INSTANCE.getLogCount(app);

        tools.findViewById(R.id.btn_developer_mode).performClick();
        DeveloperModeActivity dev = next(DeveloperModeActivity.class);
        dev.findViewById(R.id.btn_view_logs).performClick();
        LiveLoggingActivity logs = next(LiveLoggingActivity.class);
        ListView list = logs.findViewById(R.id.wfx_list_view_live_logging);
        // The live log screen opens with one page of 50 entries.
        assertEquals(50, list.getAdapter().getCount());

        // The user scrolls to the top and pulls down: the next page is appended.
        list.setSelection(0);
        idle();
        WfxSwipeRefreshLayout refresh = logs.findViewById(R.id.wfx_swipe_refresh_layout);
        // The swipe helper pulls down from the top of the refresh layout, which loads the next
        // page.
        swipeDown(refresh);
        // The core keeps logging meanwhile, so the count is bounded, not exact: one more page, at most.
        int paged = list.getAdapter().getCount();
        // paged > 50 shows a page was added, and paged <= 100 shows that no more than one page
        // was.
        assertTrue(paged + " of " + total, paged > 50 && paged <= 100);

        // Filter: only "Finder", newest first.
        logs.findViewById(R.id.wfx_id_btn_filter).performClick();
        idle();
        Dialog filter = ShadowDialog.getLatestDialog();
        ListView types = filter.findViewById(R.id.wfx_list_view_filter_type);
        // The filter's type list is walked by its laid-out children, and only the Finder box is
        // ticked.
        for (int i = 0; i < types.getChildCount(); i++) {
            CheckBox box = types.getChildAt(i).findViewById(R.id.wfx_id_checkbox);
            if (box.getText().toString().equals("Finder")) box.performClick();
        }
        ((RadioButton) filter.findViewById(R.id.wfx_radio_sort_desc)).performClick();
        filter.findViewById(R.id.wfx_btn_submit).performClick();
        idle();
        assertFalse(filter.isShowing());
        // At least the thirty inserted Finder entries remain. The newest, dated an hour ahead, is
        // entry 59, and every row shown is a Finder row.
        assertTrue(list.getAdapter().getCount() >= 30);
        assertTrue(logTitle(list, 0), logTitle(list, 0).endsWith("[entry 59]"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(logTitle(list, i), logTitle(list, i).startsWith("[Finder]"));
        }
    }

    @Test
    public void creatorErrorsReachTheExceptionApi() throws Exception {
        startCreator();
        // The error is handed straight to the creator, with no screen involved.
        LeapCreatorInternal.getInstance().sendErrorMsgToApi("capture failed: no window");

        JSONArray sent = server.received("odin/api/v1/exception", null, 1);
        JSONObject report = null;
        // Reports of other exception types are skipped. If several are CREATOR, the last one is
        // kept.
        for (int i = 0; i < sent.length(); i++) {
            if ("CREATOR".equals(sent.getJSONObject(i).getJSONObject("body").optString("exceptionType"))) report = sent.getJSONObject(i);
        }
        assertTrue(sent.toString(), report != null);
        assertEquals(200, report.getInt("status"));
        // The report carries the host key and the UID as headers. Its body holds the message, the
        // creator's version, the session id and a non-empty id.
        assertEquals("example-api-key", report.getJSONObject("headers").getString("x-jiny-client-id"));
        assertEquals(LeapCreatorCache.INSTANCE.getLeapUID(), report.getJSONObject("headers").getString("x-leap-id"));
        JSONObject body = report.getJSONObject("body");
        assertEquals("capture failed: no window", body.getString("data"));
        assertEquals("2.2.4", body.getString("leapCreatorSdkVersion"));
        assertEquals(LeapCreatorCache.sessionId, body.getString("sessionId"));
        assertNotEquals("", body.getString("id"));
    }

    /** A row as the list builds it to show; its click is the row's tap. */
    private static View row(ListView list, int position) {
        // Passing null makes the adapter build a new row, so positions off screen can be read and
        // tapped too.
        return list.getAdapter().getView(position, null, list);
    }

    private static String logTitle(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.wfx_txt_log_title)).getText().toString();
    }

    private static int statusIcon(View row) {
        ImageView icon = row.findViewById(R.id.img_api_status);
        // Robolectric records which resource a drawable was created from, so status icons are
        // compared by that resource id.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The rows of a name/value list as "name=value". */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // Walks every adapter position, not just the rows laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            out.add(((TextView) row.findViewById(R.id.txt_name)).getText() + "=" + ((TextView) row.findViewById(R.id.txt_value)).getText());
        }
        return out;
    }

    private static void swipeDown(View view) throws Exception {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // A down at y=10, moves to 60 and then 400, and an up at 400 in the middle of the view
        // make a 390 px pull, with events 50 ms apart.
        float[] ys = {10f, 60f, 400f, 400f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            MotionEvent e = MotionEvent.obtain(down, down + i * 50L, actions[i], x, ys[i], 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        // idle lets the refresh the pull set off run before the caller reads the list.
        idle();
    }
}

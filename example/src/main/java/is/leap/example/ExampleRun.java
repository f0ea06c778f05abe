package is.leap.example;

import android.app.Application;

import is.leap.android.aui.Leap;
import is.leap.android.aui.ui.web.LeapJavascriptInterface;
import is.leap.android.core.LeapCore;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The example host run end to end under Robolectric against the stand-in server; it prints what the
 * SDK did. Not a test (plain "mvn test" skips it); run it with
 *   mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private StandIn server;

    @Test
    public void run() throws Exception {
        server = StandIn.get();
        Application app = RuntimeEnvironment.getApplication();
        print("stand-in server at " + server.baseUrl);

        // The creator's developer mode points the SDK at the stand-in. The host starts the SDK with
        // its UI (ExampleApplication.startLeap); a recorder sits between the core and the UI module.
        ExampleHost.newProcess();
        ExampleHost.useDevMode(app, server.baseUrl);
        Leap.init(app);
        ExampleHost.Ui ui = new ExampleHost.Ui();
        ExampleApplication.startLeap(app);
        ui.await(8000, "onConfigFetched");
        JSONArray fetched = server.received("odin/api/v1/config/fetch", LeapCoreCache.leapUniqueId, 1);
        for (int f = 0; f < fetched.length(); f++) {
            JSONObject request = fetched.getJSONObject(f);
            print("config fetch: " + request.getString("method") + " " + request.getString("path") + " -> "
                    + request.getInt("status") + " (client id " + request.getJSONObject("headers").optString("x-jiny-client-id") + ")");
        }
        print("configs parsed: assists " + LeapCoreCache.assistList + ", discoveries " + LeapCoreCache.leapFlowDiscoveries
                + ", flow 301 " + LeapCoreCache.getFlowById(301));

        ActivityController<ExampleActivity> screen = ExampleHost.launch();
        print("host screen ExampleActivity resumed; the detection loop runs on it");

        // The UI shows each instruction in a page, whose script reports its size through the SDK's
        // JS interface; Robolectric runs no script, so the run plays that report (and the close button).
        Object[] assist = ui.await(8000, "onInstruction", "assist-101");
        printInstruction(assist);
        LeapJavascriptInterface tip = ExampleHost.showPage(app, null);
        if (tip != null) {
            print("the tip's page reported its size; the user taps its close button");
            tip.dispatchAction("action", "{\"type\":\"action\",\"body\":{\"close\":true}}");
        }
        // The discovery starts its flow by itself (auto-start).
        Object[] found = ui.await(8000, "onLeapFlowDiscovery");
        if (found != null) {
            LeapFlowDiscovery discovery = (LeapFlowDiscovery) found[1];
            print("UI got onLeapFlowDiscovery: " + discovery.name + " (id " + discovery.id + ", flow " + discovery.flowId + ")");
        }
        Object[] stage = ui.await(8000, "onInstruction", "stage-501");
        printInstruction(stage);
        if (ExampleHost.showPage(app, tip) != null) print("the stage's page reported its size");

        // The host goes to the background: the core flushes its analytics queue.
        screen.pause().stop();
        JSONArray batches = server.received("odin/api/v1/analytics", LeapCoreCache.leapUniqueId, 1);
        for (int b = 0; b < batches.length(); b++) {
            JSONObject r = batches.getJSONObject(b);
            JSONArray events = r.getJSONArray("body");
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < events.length(); i++) names.append(i == 0 ? "" : ", ").append(events.getJSONObject(i).optString("eventName"));
            print("analytics batch -> " + r.getInt("status") + ": " + names);
        }

        // A wrong API key: the server answers 401 and the SDK drops its configs.
        LeapCore.start("not-a-key", 0);
        JSONArray fetches = server.received("odin/api/v1/config/fetch", LeapCoreCache.leapUniqueId, 2);
        JSONObject last = fetches.getJSONObject(fetches.length() - 1);
        ExampleHost.waitFor(() -> LeapCoreInternal.getController().discoveryManager.getDiscoveries().isEmpty(), 5000);
        print("start with a wrong key: config fetch -> " + last.getInt("status")
                + "; the SDK dropped its configs: assists to detect " + LeapCoreInternal.getController().assistManager.getAssistsToShow()
                + ", discoveries " + LeapCoreInternal.getController().discoveryManager.getDiscoveries());
        JSONArray crashes = server.received("odin/api/v1/exception", LeapCoreCache.leapUniqueId, 0);
        for (int c = 0; c < crashes.length(); c++) {
            print("crash report -> " + crashes.getJSONObject(c).getInt("status") + ": "
                    + crashes.getJSONObject(c).getJSONObject("body").optString("data").split("\n")[0]);
        }
        print("UI calls in order: " + callNames(ui));
    }

    private void printInstruction(Object[] call) {
        if (call == null) {
            print("no instruction reached the UI");
            return;
        }
        Instruction instruction = (Instruction) call[2];
        print("UI got onInstruction: " + call[1] + " (" + call[3] + ") anchored on "
                + (instruction.assistInfo == null ? null : instruction.assistInfo.identifier));
    }

    private static String callNames(ExampleHost.Ui ui) {
        StringBuilder names = new StringBuilder();
        synchronized (ui.calls) {
            String previous = null;
            for (Object[] call : ui.calls) {
                if (call[0].equals(previous) || call[0].equals("isInDiscovery")) continue;
                names.append(names.length() == 0 ? "" : ", ").append(call[0]);
                previous = (String) call[0];
            }
        }
        return names.toString();
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}

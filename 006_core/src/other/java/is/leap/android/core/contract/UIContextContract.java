/*
 * Declares two callback interfaces that have no behavior of their own. UIListener receives events
 * from the displayed assist UI: actions, flow start and end, instruction visibility and
 * completion, language choice, opt-out and preview config. ContextListener receives what context
 * detection finds: windows, web views, page context, flow discovery, instructions, fetched
 * configs, and activity pause and resume.
 */
package is.leap.android.core.contract;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.WebContentAction;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface UIContextContract {

    interface UIListener {

        void onActionTaken(String action, Pair<String, String> coordinate);

        void onAction(String type, Object contentView);

        void onAssistActionTaken(String type, Instruction instruction, String soundName);

        /**
         * The flow type arrives as an int here and in onLeapDisabled, but as a String in
         * onEndFlowFromAUI and the instruction callbacks, so implementers must handle both forms.
         */
        void onFlowStarted(int instType, boolean onFlowStart);

        void onEndFlowFromAUI(String flowType, WebContentAction contentAction);

        void onInstructionComplete(String flowType, Instruction instruction);

        void onInstructionVisible(String flowType, Instruction instruction);

        void onLeapDisabled(int flowType);

        void onStopClicked();

        void onLanguageSelected(String languageCode);

        void onDiscoveryOptOut();

        /**
         * when preview config is received
         */
        void onPreviewConfigReceived(JSONObject metaData, JSONObject metaResp);
    }

    interface ContextListener {

        void onWindowDetected(View decorView);

        void onWebViewDetected(WebView webView);

        void onPageContext(String activityName, Map<String, String> pageContext);

        void onLeapContextEvent(String pageName);

        void onLeapFlowDiscovery(LeapFlowDiscovery flowDiscovery);

        void onInstruction(String activityName, Instruction instruction, String language, String flowType, long flowId);

        /**
         * when user is on discovery mode
         */
        boolean isInDiscovery();

        void onSoundConfigFetched(Map<String, List<SoundInfo>> soundInfoMap);

        /**
         * Delivers sounds, flow hashes and languages together in one call, unlike
         * onSoundConfigFetched, which carries sounds only.
         */
        void onConfigFetched(Map<String, List<SoundInfo>> sounds, Map<String, String> flowHashMap, List<LeapLanguage> leapLanguages);

        void onActivityPause();

        void onActivityResume(Activity activity);

    }

}

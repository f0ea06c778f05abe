/*
 * Declares two callback interfaces nested in one contract type, with no logic of their own.
 * UIListener's methods carry flow names, instructions, web content actions, locales and creator
 * commands. ContextListener's methods carry activities, views, web views, instructions to show,
 * and fetched config maps of sounds and content URLs.
 */
package is.leap.android.core.contract;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.LeapLanguage;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.WebContentAction;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public interface UIContextContract {
    interface UIListener {

        void onActionTaken(String flowName, WebContentAction webContentAction);

        void onAssistActionTaken(String flowName, Instruction instruction, String stepName);

        void onEndFlowFromAUI(String flowName, WebContentAction webContentAction);

        void onInstructionComplete(String flowName, Instruction instruction);

        void onStopClicked();

        /**
         * Overload that takes only the flow name; the two-argument form also passes a parentMenu.
         */
        void onFlowSelectedFromMenu(String flowName);

        void onFlowSelectedFromMenu(String parentMenu, String flow);

        /**
         * Both the old and the new locale are passed, so an implementer can compare them.
         */
        void onLanguageSelected(String oldLocale, String newLocale);

        /**
         * actionObject is typed Object, so implementers must check or cast it according to the
         * action string.
         */
        void onAction(String action, Object actionObject);

        void onDiscoveryOptOut();

        void onLeapDisabled(int respCode);

        /**
         * The parameters are named as the previous flow and previous instruction.
         */
        void onInstructionVisible(String previousFlowName, Instruction previousInstruction);

        void onFlowStarted(int selectedFlowsCount);

        /**
         * Three separate JSON payloads arrive together in one call.
         */
        void onPreviewConfigReceived(JSONArray previewConfig, JSONObject featureConfig, JSONObject loggerConfig);

        void onAutoFlowStart();

        void onSurveyDataSubmitClicked(JSONObject surveyData);

        /**
         * The creator's API key, checked against the SDK's own key.
         */
        void verifyApiKeyFromCreator(String creatorApiKey);

        void onDevModeFlushProp();

        void enableLogsFromCreator(boolean isLogEnable);
    }

    interface ContextListener {
        boolean isInDiscovery();

        void onActivityPause();

        void onActivityResume(Activity activity);

        void resetUiComponents();

        /**
         * Takes a page id together with a map from string keys to assist file URIs.
         */
        void onPageContext(String pageUniqueId, Map<String, String> assistFileUris);

        void onLeapFlowDiscovery(LeapFlowDiscovery leapFlowDiscovery);

        void onWindowDetected(View view);

        void onWebViewDetected(WebView webview);

        /**
         * contextAlias is "assist" or "flow"; triggerDelay is the delay in ms before it is shown.
         */
        void onInstruction(String contextUniqueId, Instruction instruction, String contextAlias,
            String locale,
            long triggerDelay);

        void onLeapContextEvent(String event);

        void onAnchorViewChanged(View anchorView);

        /**
         * auiContentUrlMap holds the content URLs no assist or discovery references, and
         * prioritisedContentUrlMap the referenced ones in download order (URL to local file).
         * ignoredUrls are the content URLs of auto-start discoveries.
         */
        void onConfigFetched(Map<String, List<SoundInfo>> projectConfigAudio, Map<String, String> auiContentUrlMap,
            Map<String, String> prioritisedContentUrlMap, List<LeapLanguage> languages,
            Map<String, String> defaultAccessibilityTextMap, Set<String> ignoredUrls);

        /**
         * Scoped by an int project id.
         */
        void resetPastUserExpForProject(int projectId);

        /**
         * Takes the same sound map type as the first parameter of onConfigFetched.
         */
        void downloadConfigSounds(Map<String, List<SoundInfo>> projectConfigAudio);

        void onOrientationChange(int orientation);

        void onSubFlowAutoStart(LeapFlowDiscovery subFlowDiscovery);

        /**
         * Takes the same three map types as onConfigFetched's first three parameters, but no
         * languages, accessibility text map or ignored URLs.
         */
        void onOfflineConfigFetched(Map<String, List<SoundInfo>> soundsMap, Map<String, String> auiContentUrlMap,
            Map<String, String> prioritisedContentUrlMap);

        void onLogout();

        void onSetUserIdCalledByClient();

        void onClientLocaleNotSupportedForFlow();
    }
}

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
import java.util.Set;

import org.json.JSONArray;

public interface UIContextContract {
    interface UIListener {

        void onActionTaken(String flowName, Pair<String, String> stepInfoPair);

        void onAssistActionTaken(String flowName, Instruction instruction, String stepName);

        void onEndFlowFromAUI(String flowName, WebContentAction webContentAction);

        void onInstructionComplete(String flowName, Instruction instruction);

        void onStopClicked();

        void onFlowSelectedFromMenu(String flowName);

        void onFlowSelectedFromMenu(String parentMenu, String flow);

        void onLanguageSelected(String languageCode, String languageName);

        void onAction(String action, Object actionObject);

        void onDiscoveryOptOut();

        void onLeapDisabled(int respCode);

        void onInstructionVisible(String previousFlowName, Instruction previousInstruction);

        void onFlowStarted(int selectedFlowsCount);

        void onPreviewConfigReceived(JSONArray previewConfig);

        void onAutoFlowStart();
    }

    interface ContextListener {
        boolean isInDiscovery();

        void onActivityPause();

        void onActivityResume(Activity activity);

        void resetUiComponents();

        void onPageContext(String source, Map<String, String> pageContext);

        void onLeapFlowDiscovery(LeapFlowDiscovery leapFlowDiscovery);

        void onWindowDetected(View view);

        void onWebViewDetected(WebView webview);

        void onInstruction(String projectCore, Instruction instruction, String stepName,
            String viewName,
            long instructionDisplayStartTime);

        void onLeapContextEvent(String causingView);

        void onAnchorViewChanged(View anchorView);

        void onConfigFetched(Map<String, List<SoundInfo>> projectConfigAudio, Map<String, String> expressionRules, List<LeapLanguage> languages, Map<String, String> languagePacks, Set<String> featureTypeConfig);

        void resetPastUserExpForProject(int projectId);

        void downloadConfigSounds(Map<String, List<SoundInfo>> projectConfigAudio);

        void onOrientationChange(int orientation);

        void onSubFlowAutoStart(LeapFlowDiscovery subFlowDiscovery);
    }
}

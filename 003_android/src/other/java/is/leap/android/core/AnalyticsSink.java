package is.leap.android.core;

import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.WebContentAction;

import org.json.JSONObject;

/**
 * Receives the SDK's tracking calls. Most methods take a ProjectParam as the project context,
 * followed by strings specific to the event.
 */
public interface AnalyticsSink {
    void trackEventName(String type);

    void trackJsonEvent(JSONObject props, String type, String parent, ProjectParam projectParamSdkConfig, String minVersionCode, String value, String stringExtra);

    void trackProjectDetail(ProjectParam projectParamSdkConfig, String projectName, String originalProjectName);

    void trackProjectWebEvent(String type, String projectName, String msg, ProjectParam projectParamSdkConfig, String minVersionCode, String httpErrCode, String stringExtra);

    void trackProjectEvent(ProjectParam projectParam, String name, String value);

    void trackProjectAction(ProjectParam projectParamSdkConfig, String eventType, String flowElementName);

    void trackProjectStart(ProjectParam projectParamSdkConfig, String nextProjectId);

    void trackProjectStep(ProjectParam projectParamSdkConfig, String s, String nextStep, String rawStepName);

    void trackProjectEnd(ProjectParam projectParamSdkConfig, String nextProject);

    void trackProjectResult(ProjectParam projectParamSdkConfig, String s, String projectId, String triggerId);

    void trackProjectDismiss(ProjectParam projectParamSdkConfig, String eventName, String status, String triggerId);

    void trackProjectCancel(ProjectParam projectParamSdkConfig, String proxyId);

    /**
     * Same fields as trackProjectWebEvent, with install, session and flow execution ids inserted
     * before stringExtra.
     */
    void trackProjectWebEventDetailed(String type, String projectName, String msg, ProjectParam projectParamSdkConfig, String minVersionCode, String httpErrCode, String installId, String sessionId, String flowExecutionId, String stringExtra);

    void trackProjectOutcome(ProjectParam projectParamSdkConfig, String s, String status, String s1);

    void trackWebContentAction(ProjectParam projectParamSdkConfig, String url, String type, String navigatedTo, WebContentAction webContentAction);

    void trackProjectSkip(ProjectParam projectParamSdkConfig, String proxyId, String stepNumber, String projectName);

    void trackProjectOpen(ProjectParam projectParamSdkConfig, String type);

    void trackProjectView(ProjectParam param, String name, String source);

    /**
     * Web view event that carries error, media and asset details together with install, session
     * and flow execution ids.
     */
    void trackProjectWebViewEvent(String type, String projectName, String msg, ProjectParam projectParamSdkConfig, String err, String mediaUrl, String assetType, String installId, String sessionId, String flowExecutionId);

    void trackProjectError(ProjectParam projectParamSdkConfig, String proxyId, String url);

    /**
     * Web content event with asset details, extra instructions and the action taken.
     */
    void trackWebContentEvent(String type, String projectName, String msg, ProjectParam projectParamSdkConfig, String err, String mediaUrl, String assetType, String assetSource, String additionalInstructions, WebContentAction webContentAction);

    void trackWebContentOpen(ProjectParam projectParam, String name, WebContentAction action);

    void trackSimpleEvent(String eventType, String eventName, String projectId);

    /**
     * Flow event for a scope and entity, carrying a timestamp string and device info.
     */
    void trackProjectFlowEvent(ProjectParam projectParamSdkConfig, String type, String scopeId, String entityId, String timestamp, String proxyId, DeviceInfo deviceInfo);

    void flush();

    void trackNamedEvent(String name, String prop);
}

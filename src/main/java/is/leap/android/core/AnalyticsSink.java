/*
 * Declares the interface through which the SDK reports analytics: flow lifecycle, element,
 * language, crash, survey and disable events, plus calls for session and event delivery. Most
 * overloads differ only in which extra strings follow the project and locale, and all of these are
 * plain Strings. Any argument order mistake therefore compiles silently.
 */
package is.leap.android.core;

import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.WebContentAction;

import org.json.JSONObject;

/**
 * Receives the SDK's tracking calls. Most methods take a ProjectParam as the project context,
 * followed by strings specific to the event.
 */
public interface AnalyticsSink {
    /**
     * The three trackFlowStart overloads share projectParam and locale. This one adds an
     * instruction id, the next adds nothing, and the third adds the parent project id and name.
     */
    void trackFlowStart(ProjectParam projectParam, String locale, String instructionId);

    void trackFlowStart(ProjectParam projectParam, String locale);

    void trackFlowStart(ProjectParam projectParam, String locale, String parentProjectID, String parentProjectName);

    void trackFlowOptIn(ProjectParam projectParam, String locale);

    void trackFlowOptIn(ProjectParam projectParam, String locale, String parentProjectID, String parentProjectName);

    /**
     * Unlike the trackFlowOptIn overloads, this one takes the title and id of the flow that was
     * picked.
     */
    void trackFlowOptInWithSelectedFlow(ProjectParam projectParam, String locale, String flowTitle, String selectedProjectId);

    /**
     * trackFlowStopSimple below takes the same strings but no WebContentAction.
     */
    void trackFlowStop(ProjectParam projectParam, String locale, String pageName, String instructionName, WebContentAction webContentAction);

    void trackFlowStopSimple(ProjectParam projectParam, String locale, String pageName, String instructionName);

    void trackFlowOptOut(ProjectParam projectParam, String locale);

    /**
     * Here the parent project id, name and deployment version come before projectParam.
     * trackElementSeenDetailed and both element action methods use the same order.
     */
    void trackFlowSuccess(String parentProjectId, String parentProjectName, String parentDeploymentVersion, ProjectParam projectParam, String locale, String selectedFlowTitle, String selectedProjectId);

    void trackFlowDisable(ProjectParam projectParam, String locale);

    void trackElementSeen(ProjectParam projectParam, String locale, String instructionName, String instructionId);

    /**
     * Element seen with the parent project, page and selected flow.
     */
    void trackElementSeenDetailed(String parentProjectId, String parentProjectName, String parentDeploymentVersion, ProjectParam projectParam, String locale, String pageName, String instructionName, String instructionId, String selectedFlowTitle, String selectedProjectId);

    void trackLanguageChange(ProjectParam projectParam, String locale, String previousLocale);

    /**
     * locale follows pageName and instructionName here rather than projectParam, so callers must
     * keep this order.
     */
    void trackElementAction(String parentProjectId, String parentProjectName, String parentDeploymentVersion, ProjectParam projectParam, String pageName, String instructionName, String locale, String selectedFlowTitle, String selectedProjectId, String actionEventType);

    /**
     * Element action taken inside web content.
     */
    void trackElementActionWithContent(String parentProjectId, String parentProjectName, String parentDeploymentVersion, ProjectParam projectParam, String pageName, String instructionName, String locale, String selectedFlowTitle, String selectedProjectId, WebContentAction webContentAction);

    void trackElementActionEvent(ProjectParam projectParam, String locale, String actionEventType);

    void trackElementActionFromContent(ProjectParam projectParam, String locale, WebContentAction webContentAction);

    /**
     * Crash event with the SDK version string and device info.
     */
    void trackCrash(ProjectParam projectParam, String exceptionData, String apiKey, String leapUID, String sessionId, String coreSdkVersion, DeviceInfo deviceInfo);

    /**
     * The survey payload arrives as a JSONObject, and the session id is passed directly rather
     * than taken from setSessionId.
     */
    void trackSurveySubmit(JSONObject surveyData, String apiKey, String leapUID, ProjectParam projectParam, String sessionId, String locale, String assistName);

    void trackLeapSdkDisable(ProjectParam projectParam, String apiKey, String leapUID);

    void terminateProject(ProjectParam projectParam, String locale, String terminationRule);

    /**
     * None of the remaining methods takes a ProjectParam. Flushing and sending need only the API
     * key and user id, and flushing also takes the caller's method name.
     */
    void flushCachedEvents(String callerMethodName, String apiKey, String leapUID);

    void sendPendingEvents(String apiKey, String leapUID);

    void clearCurrentInstruction();

    void setSessionId(String sessionId);
}

/*
 * Declares the analytics callbacks for context detection. They cover element seen and action,
 * session start, and the flow lifecycle from start and opt-in to opt-out, stop and success. They
 * also cover project termination, SDK disable, flow disable, language change, flow-menu opt-in and
 * crash reports. Several events come as overloads: onFlowStart has three forms, and onElementSeen,
 * onElementAction and onFlowOptIn have two each. The fuller forms carry identity fields such as
 * deployment, session, end user, event format and project version id, whereas the short forms take
 * a project with flow and instruction ids.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.DeviceInfo;
import is.leap.android.core.data.model.ProjectParam;

public interface AnalyticsEventListener {
    /**
     * Generates an "Element seen" analytics event.
     * @param projectParam The project associated with this event
     * @param elementId The element ID.
     * @param elementType The element type.
     * @param sessionId The associated session ID.
     */
    public void onElementSeen(String elementId,
                              String elementName,
                              String projectVersion,
                              ProjectParam projectParam,
                              String elementType,
                              String eventFormat,
                              String deploymentId,
                              String sessionId,
                              String endUser,
                              String projectVersionId);

    /**
     * Short form of onElementSeen, naming the element by flow, instruction and element id under a
     * project.
     */
    public void onElementSeen(ProjectParam projectParam, String flowId, String instructionId, String elementId);

    /**
     * Full form of the element action event; besides the action type it carries customData as a
     * string.
     */
    public void onElementAction(String elementId,
                                String elementName,
                                String actionType,
                                ProjectParam projectParam,
                                String projectVersion,
                                String endUser,
                                String sessionId,
                                String deploymentId,
                                String projectVersionId,
                                String customData,
                                String eventFormat);

    /**
     * Generates an "Element action" analytics event.
     * @param projectParam The project associated with this event
     * @param elementId The element ID.
     */
    public void onElementAction(ProjectParam projectParam,
                                String flowId,
                                String instructionId,
                                String elementId);

    /**
     * Receives the id of the session that came before the new one.
     */
    public void onSessionStarted(String previousSessionID);

    public void onFlowStart(ProjectParam projectParam, String flowId);

    /**
     * Scoped by flow id and project version id.
     */
    public void sendPendingEventsInRuntimeQueue(String flowId,
                                                String projectVersionId);

    /**
     * Reports the SDK being disabled for a project, session and uuid.
     */
    public void onLeapSdkDisable(ProjectParam projectParam,
                                 String sessionId,
                                 String uuid);

    /**
     * Indicates a project was terminated.
     */
    public void onProjectTerminated(ProjectParam projectParam,
                                    String uuid,
                                    String terminationType);

    /**
     * The form of onFlowStart that also takes a session id.
     */
    public void onFlowStart(ProjectParam projectParam, String flowId, String sessionId);

    /**
     * Generates a "Flow success" analytics event.
     * @param projectParam The project associated with this event
     * @param sessionId The associated session ID.
     */
    public void onFlowSuccess(String flowUuid,
                              String eventType,
                              String sessionId,
                              ProjectParam projectParam,
                              String flowType,
                              String deploymentId,
                              String projectVersionId);

    /**
     * The form of onFlowStart that takes an event type and deployment id instead of a session id.
     */
    public void onFlowStart(ProjectParam projectParam,
                            String flowId,
                            String eventType,
                            String deploymentId);

    public void onFlowOptIn(ProjectParam projectParam, String flowName);

    /**
     * Opt-in form taking a flow id, event type and deployment id in place of a flow name.
     */
    public void onFlowOptIn(ProjectParam projectParam,
                            String flowId,
                            String eventType,
                            String deploymentId);

    public void onFlowOptOut(ProjectParam projectParam,
                             String flowId);

    public void onFlowStop(ProjectParam projectParam,
                           String flowId,
                           String endUser,
                           String eventType);

    /**
     * Scoped by project version id and event type.
     */
    public void flushCachedEvents(String projectVersionId,
                                  String eventType);

    public void resetLastInstructionId();

    /**
     * The reason is passed as a free-text string.
     */
    void onFlowDisableEvent(ProjectParam assistFlow, String reason);

    void onFlowLanguageChange(ProjectParam currentFlow, String languageChangeType, String language);

    void onFlowMenuOptIn(ProjectParam currentProject,
                         String projectId,
                         String endUser,
                         String eventType);

    /**
     * Carries the last action, crash log and a DeviceInfo along with the project and identity
     * fields.
     */
    public void onCrashEvent(ProjectParam currentProject,
                             String deploymentId,
                             String uuid,
                             String lastAction,
                             String crashLog,
                             String eventType,
                             String id,
                             DeviceInfo deviceInfo);

}

/*
 * Builds analytics event JSON objects. Regular events go through EventBuilder, whose constructor
 * fixes the id, session, timestamp and project fields and whose chained setters add optional
 * fields before toJson. Crash events are built in one step by buildCrashEvent, with device and SDK
 * version fields and the crash text under "data". The "leap_crash" event name written there is
 * what isCrashEvent checks when EventSender reloads stored events. All keys are put with putOpt,
 * so null values are left out of the JSON.
 */
package is.leap.android.core.c;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectParameters;
import is.leap.android.core.util.DateUtils;
import is.leap.android.core.util.StringUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class EventFactory {

    /**
     * Null JSON, or JSON with no "eventName", yields false, so such stored events are treated as
     * regular analytics events.
     */
    static boolean isCrashEvent(JSONObject eventJson) {
        if (eventJson == null) {
            return false;
        }
        return "leap_crash".equals(eventJson.optString("eventName", ""));
    }

    /**
     * projectParam is dereferenced and must be non-null; the tracker checks this before calling. A
     * JSONException is swallowed and the object is returned with whatever keys were already added.
     * Unlike EventBuilder, it carries no projectName.
     */
    static JSONObject buildCrashEvent(String crashInfo, ProjectParameters projectParam) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("id", StringUtils.getRandomUUID());
            json.putOpt("sessionId", LeapCoreCache.sessionUuid);
            json.putOpt("timestamp", DateUtils.formatDate((Date) null));
            json.putOpt("projectId", projectParam.projectId);
            json.putOpt("deploymentId", projectParam.deploymentId);
            json.putOpt("deploymentVersion", projectParam.deploymentVersion);
            json.putOpt("eventName", "leap_crash");
            json.putOpt("leapCoreSdkVersion", LeapCoreCache.sdkVersion);
            json.putOpt("leapAuiSdkVersion", LeapCoreCache.auiSdkVersion);
            json.putOpt("osVersion", LeapCoreCache.deviceInfo.osVersion);
            json.putOpt("manufacturer", LeapCoreCache.deviceInfo.manufacturer);
            json.putOpt("product", LeapCoreCache.deviceInfo.product);
            json.putOpt("data", crashInfo);
        } catch (JSONException ignore) {

        }
        return json;
    }

    /**
     * Starting point for every non-crash event; the caller chains setters and ends with toJson.
     */
    static EventBuilder createEventBuilder(String eventName, ProjectParameters projectParam) {
        return new EventBuilder(eventName, projectParam);
    }

    /**
     * The fixed fields are captured once in the constructor, so the id and timestamp belong to
     * builder creation. Calling toJson twice gives two objects with the same id.
     */
    static class EventBuilder {

        private final String eventId;
        private final String sessionId;
        private final String timestamp;
        private final String projectId;
        private final String deploymentId;
        private final String deploymentVersion;
        private final String eventName;
        private final String projectName;

        private String actionEventType; // for event actions
        private String actionEventValue; // for event actions
        private String previousLanguage; // for language updates
        private String language;
        private String pageName;
        private String instructionName;

        /**
         * projectParam must be non-null because its fields are read here directly.
         */
        private EventBuilder(String eventName, ProjectParameters projectParam) {
            eventId = StringUtils.getRandomUUID();
            sessionId = LeapCoreCache.sessionUuid;
            timestamp = DateUtils.formatDate((Date) null);
            this.eventName = eventName;
            this.projectName = projectParam.projectName;
            this.projectId = projectParam.projectId;
            this.deploymentId = projectParam.deploymentId;
            this.deploymentVersion = projectParam.deploymentVersion;
        }

        EventBuilder setPreviousLanguage(String previousLanguage) {
            this.previousLanguage = previousLanguage;
            return this;
        }

        EventBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        EventBuilder setPageName(String pageName) {
            this.pageName = pageName;
            return this;
        }

        EventBuilder setInstructionName(String instructionName) {
            this.instructionName = instructionName;
            return this;
        }

        EventBuilder setActionEventType(String actionEventType) {
            this.actionEventType = actionEventType;
            return this;
        }

        EventBuilder setActionEventValue(String actionEventValue) {
            this.actionEventValue = actionEventValue;
            return this;
        }

        /**
         * Optional fields left unset stay null and putOpt omits them; for example a flow_start
         * event has a "language" key but no "pageName" or "actionEventType". A JSONException is
         * swallowed, returning the fields added so far.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.putOpt("id", eventId);
                json.putOpt("sessionId", sessionId);
                json.putOpt("timestamp", timestamp);
                json.putOpt("eventName", eventName);
                json.putOpt("projectName", projectName);
                json.putOpt("projectId", projectId);
                json.putOpt("deploymentId", deploymentId);
                json.putOpt("deploymentVersion", deploymentVersion);
                json.putOpt("previousLanguage", previousLanguage);
                json.putOpt("language", language);
                json.putOpt("pageName", pageName);
                json.putOpt("instructionName", instructionName);
                json.putOpt("actionEventType", actionEventType);
                json.putOpt("actionEventValue", actionEventValue);
            } catch (JSONException ignore) {

            }
            return json;
        }

    }

}

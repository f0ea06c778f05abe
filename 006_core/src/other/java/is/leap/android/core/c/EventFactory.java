/*
 * Builds analytics event JSON objects. newBuilder returns an EventBuilder that captures a fresh
 * id, the cached session id and a timestamp at construction and copies the project and deployment
 * fields. It then takes optional language, page, element and action values before build assembles
 * them. createCrashEvent instead uses a fixed shell that adds SDK versions and device details and
 * names the event leap_crash, which isCrashEvent recognises when stored events are replayed.
 */
package is.leap.android.core.c;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.DeploymentInfo;
import is.leap.android.core.util.DeviceIdUtil;
import is.leap.android.core.util.StringUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class EventFactory {

    /**
     * EventSender uses this to route events read back from storage: only those named leap_crash go
     * to the crash endpoint. A null event, or one without eventName, gives false.
     */
    static boolean isCrashEvent(JSONObject eventJSON) {
        if (eventJSON == null) {
            return false;
        }
        String eventName = eventJSON.optString("eventName", "");
        return "leap_crash".equals(eventName);
    }

    /**
     * putOpt skips null values, so SDK versions or device fields that are absent just leave their
     * keys out. projectParam and LeapCoreCache.deviceInfo are dereferenced, so both must be
     * non-null; callers check projectParam first.
     */
    private static JSONObject commonShell(String eventName, DeploymentInfo projectParam) {
        JSONObject eventJson = new JSONObject();
        try {
            eventJson.putOpt("id", StringUtils.getRandomUUID());
            eventJson.putOpt("sessionId", LeapCoreCache.sessionId);
            eventJson.putOpt("timestamp", DeviceIdUtil.formatDate((Date) null));
            eventJson.putOpt("projectId", projectParam.projectId);
            eventJson.putOpt("deploymentId", projectParam.deploymentId);
            eventJson.putOpt("deploymentVersion", projectParam.deploymentVersion);
            eventJson.putOpt("eventName", eventName);
            eventJson.putOpt("leapCoreSdkVersion", LeapCoreCache.coreSdkVersion);
            eventJson.putOpt("leapAuiSdkVersion", LeapCoreCache.auiSdkVersion);
            eventJson.putOpt("osVersion", LeapCoreCache.deviceInfo.osVersion);
            eventJson.putOpt("manufacturer", LeapCoreCache.deviceInfo.manufacturer);
            eventJson.putOpt("product", LeapCoreCache.deviceInfo.product);
            eventJson.putOpt("deploymentName", projectParam.deploymentName);
        } catch (JSONException ignored) {
        }
        return eventJson;
    }

    /**
     * The payload string is stored under data; putOpt would skip a null value, and reportContext
     * already filters null context.
     */
    static JSONObject createCrashEvent(String data, DeploymentInfo projectParam) {
        JSONObject eventJson = commonShell("leap_crash", projectParam);
        try {
            eventJson.putOpt("data", data);
        } catch (JSONException ignored) {
        }
        return eventJson;
    }

    static EventBuilder newBuilder(String eventName, DeploymentInfo projectParam) {
        return new EventBuilder(eventName, projectParam);
    }

    static class EventBuilder {
        /**
         * These initialisers run when newBuilder is called, so the id, session id and timestamp
         * are computed at construction. Each builder gets its own random id, which EventSender
         * later uses as the storage key.
         */
        private final String eventId = StringUtils.getRandomUUID();
        private final String sessionId = LeapCoreCache.sessionId;
        private final String timestamp = DeviceIdUtil.formatDate((Date) null);
        private final String eventName;
        private final String projectName;
        private final String projectId;
        private final String deploymentId;
        private final String deploymentVersion;
        private String deploymentName;

        /**
         * Optional fields; any left null are omitted from the built JSON by putOpt.
         */
        private String previousLanguage;
        private String language;
        private String pageName;
        private String elementName;

        private String actionEventType;
        private String actionEventValue;

        private EventBuilder(String eventName, DeploymentInfo projectParam) {
            this.eventName = eventName;
            this.projectName = projectParam.projectName;
            this.projectId = projectParam.projectId;
            this.deploymentId = projectParam.deploymentId;
            this.deploymentVersion = projectParam.deploymentVersion;
            this.deploymentName = projectParam.deploymentName;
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

        EventBuilder setElementName(String elementName) {
            this.elementName = elementName;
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
         * Creates a new object from the captured fields on each call, so two calls give two
         * objects with the same id. Unlike the crash shell, the output includes projectName and
         * the optional fields but not SDK versions or device details.
         */
        JSONObject build() {
            JSONObject eventJson = new JSONObject();
            try {
                eventJson.putOpt("id", eventId);
                eventJson.putOpt("sessionId", sessionId);
                eventJson.putOpt("timestamp", timestamp);
                eventJson.putOpt("eventName", eventName);
                eventJson.putOpt("projectName", projectName);
                eventJson.putOpt("projectId", projectId);
                eventJson.putOpt("deploymentId", deploymentId);
                eventJson.putOpt("deploymentVersion", deploymentVersion);
                eventJson.putOpt("previousLanguage", previousLanguage);
                eventJson.putOpt("language", language);
                eventJson.putOpt("pageName", pageName);
                eventJson.putOpt("elementName", elementName);
                eventJson.putOpt("actionEventType", actionEventType);
                eventJson.putOpt("actionEventValue", actionEventValue);
                eventJson.putOpt("deploymentName", deploymentName);
            } catch (JSONException ignored) {
            }
            return eventJson;
        }
    }

}

/*
 * Builds the JSON payloads for analytics events. A regular event comes from a Builder that fixes a
 * fresh random id, timestamp, session id and project/deployment details at construction and takes
 * optional fields through chained setters. create then writes everything under the upload key
 * names and leaves out null fields. Crash events are built in one step by getCrashEvent, with SDK
 * versions and device details in place of the builder's optional fields, and isCrashEvent
 * recognises them by name.
 */
package is.leap.android.core.analytics;

import is.leap.android.core.DeviceInfo;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsEvent {

    /**
     * Null events and events without an eventName key return false, since optString falls back to
     * the empty string.
     */
    static boolean isCrashEvent(JSONObject event) {
        if (event == null) {
            return false;
        }
        String eventName = event.optString("eventName", "");
        return "leap_crash".equals(eventName);
    }

    /**
     * Unlike the builder, this records no projectName or locale. putOpt skips null values, so a
     * null version or a null deviceInfo simply leaves those keys out. projectParam must be
     * non-null because its fields are read directly.
     */
    static JSONObject getCrashEvent(String exceptionData, ProjectParam projectParam, String sessionId,
                                    String coreSdkVersion, String auiSdkVersion, DeviceInfo deviceInfo) {
        JSONObject eventJSON = new JSONObject();
        try {
            eventJSON.putOpt("id", StringUtils.getRandomUUID());
            eventJSON.putOpt("sessionId", sessionId);
            eventJSON.putOpt("timestamp", AppUtils.formatUtcDate(null));
            eventJSON.putOpt("projectId", projectParam.projectId);
            eventJSON.putOpt("deploymentId", projectParam.deploymentId);
            eventJSON.putOpt("deploymentVersion", projectParam.deploymentVersion);
            eventJSON.putOpt("deploymentName", projectParam.deploymentName);
            eventJSON.putOpt("eventName", "leap_crash");

            eventJSON.putOpt("leapCoreSdkVersion", coreSdkVersion);
            eventJSON.putOpt("leapAuiSdkVersion", auiSdkVersion);

            if (deviceInfo != null) {
                eventJSON.putOpt("osVersion", deviceInfo.osVersion);
                eventJSON.putOpt("manufacturer", deviceInfo.manufacturer);
                eventJSON.putOpt("product", deviceInfo.product);
            }
            // The raw exception text goes under the data key.
            eventJSON.putOpt("data", exceptionData);
        } catch (JSONException ignored) {
        }
        // A JSONException is swallowed and the object built so far is returned.
        return eventJSON;
    }

    /**
     * Entry point for regular events. projectParam must be non-null because the constructor reads
     * its fields at once.
     */
    static Builder withBuilder(String eventName, ProjectParam projectParam, String sessionId) {
        return new Builder(eventName, projectParam, sessionId);
    }

    /**
     * Fields set in the constructor are final; the rest stay null unless a setter is called, and
     * null ones are left out of the JSON.
     */
    static class Builder {
        private final String id;
        private final String timestamp;
        private final String eventName;
        private final String projectName;
        private final String projectId;
        private final String deploymentId;
        private final String deploymentVersion;
        private final String deploymentName;
        private final String sessionId;
        private final boolean isDeploymentTypeLink;
        private String previousLocale;
        private String locale;
        private String pageName;
        private String elementName;
        private String actionEventType;
        private String actionEventValue;
        private String terminationRule;
        private String selectedFlow;
        private String selectedProjectId;
        private String parentProjectId;
        private String parentDeploymentVersion;
        private String parentProjectName;

        private Builder(String eventName,
                        ProjectParam projectParam,
                        String sessionId) {
            // Id and timestamp are taken when the builder is created, which for the manager's
            // events is when the background task runs, not when the SDK callback fired.
            this.id = StringUtils.getRandomUUID();
            this.sessionId = sessionId;
            this.timestamp = AppUtils.formatUtcDate(null);
            this.eventName = eventName;
            this.projectName = projectParam.projectName;
            this.projectId = projectParam.projectId;
            this.deploymentId = projectParam.deploymentId;
            this.deploymentVersion = projectParam.deploymentVersion;
            this.deploymentName = projectParam.deploymentName;
            // Only a boolean is kept for the deployment type, and create always writes it.
            this.isDeploymentTypeLink = projectParam.isLinkDeployment();
        }

        /**
         * Each setter overwrites its field and returns this for chaining; calling one twice keeps
         * the last value.
         */
        Builder setPreviousLocale(String previousLocale) {
            this.previousLocale = previousLocale;
            return this;
        }

        Builder setLocale(String locale) {
            this.locale = locale;
            return this;
        }

        Builder setPageName(String pageName) {
            this.pageName = pageName;
            return this;
        }

        Builder setElementName(String elementName) {
            this.elementName = elementName;
            return this;
        }

        Builder setActionEventType(String actionEventType) {
            this.actionEventType = actionEventType;
            return this;
        }

        Builder setActionEventValue(String actionEventValue) {
            this.actionEventValue = actionEventValue;
            return this;
        }

        Builder setTerminationRule(String terminationRule) {
            this.terminationRule = terminationRule;
            return this;
        }

        Builder setSelectedFlow(String selectedFlow) {
            this.selectedFlow = selectedFlow;
            return this;
        }

        Builder setSelectedProjectId(String selectedProjectId) {
            this.selectedProjectId = selectedProjectId;
            return this;
        }

        Builder setParentProjectName(String parentProjectName) {
            this.parentProjectName = parentProjectName;
            return this;
        }

        Builder setParentProjectId(String parentProjectId) {
            this.parentProjectId = parentProjectId;
            return this;
        }

        Builder setParentDeploymentVersion(String parentDeploymentVersion) {
            this.parentDeploymentVersion = parentDeploymentVersion;
            return this;
        }

        /**
         * Some fields go out under different keys: locale becomes language and previousLocale
         * becomes previousLanguage.
         */
        JSONObject create() {
            JSONObject eventJSON = new JSONObject();
            try {
                eventJSON.putOpt("id", id);
                eventJSON.putOpt("sessionId", sessionId);
                eventJSON.putOpt("timestamp", timestamp);
                eventJSON.putOpt("eventName", eventName);
                eventJSON.putOpt("projectName", projectName);
                eventJSON.putOpt("projectId", projectId);
                eventJSON.putOpt("deploymentId", deploymentId);
                eventJSON.putOpt("deploymentVersion", deploymentVersion);
                eventJSON.putOpt("previousLanguage", previousLocale);
                eventJSON.putOpt("language", locale);
                eventJSON.putOpt("pageName", pageName);
                eventJSON.putOpt("elementName", elementName);
                eventJSON.putOpt("actionEventType", actionEventType);
                eventJSON.putOpt("actionEventValue", actionEventValue);
                eventJSON.putOpt("deploymentName", deploymentName);
                eventJSON.putOpt("terminationRule", terminationRule);
                // put is used here instead of putOpt. The boolean key is therefore always present.
                // For the two string fields, org.json's put with a null value removes the key, so
                // a null selectedFlow or selectedProjectId is omitted just as with putOpt.
                eventJSON.put("isDeploymentTypeLink", isDeploymentTypeLink);
                eventJSON.put("selectedFlow", selectedFlow);
                eventJSON.put("selectedProjectId", selectedProjectId);
                eventJSON.putOpt("parentProjectId", parentProjectId);
                eventJSON.putOpt("parentDeploymentVersion", parentDeploymentVersion);
                eventJSON.putOpt("parentProjectName", parentProjectName);
            } catch (JSONException ignored) {
            }
            return eventJSON;
        }
    }
}

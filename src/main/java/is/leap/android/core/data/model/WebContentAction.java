/*
 * Turns a JSON message from web content into an immutable action record and answers questions
 * about it. build reads a top-level "type" and an optional "body" object. Without a body, only the
 * type is kept as the action name, via withActionName. With a body, every field is filled and the
 * action name is set to "actionTaken". The predicate methods only read stored fields, and
 * getActionEventAndValuePair ranks redirection and end of flow ahead of the plain action type when
 * it picks an event name.
 */
package is.leap.android.core.data.model;

import android.util.Pair;

import is.leap.android.core.util.StringUtils;

import org.json.JSONObject;

public class WebContentAction {
    public final String actionName;
    public final boolean isDismissed;
    public final boolean isOptIn;
    public final boolean endFlow;
    public final String externalUrl;
    public final String actionType;
    public final String actionTag;
    public final String localeCode;
    public final String buttonLabel;
    public final String projectId;
    public final String deepLink;
    public final String flowTitle;
    public final String clickType;
    public final String direction;
    public final String previousSlideId;
    public final String slideId;
    /**
     * Both carousel indices stay -1 when the body lacks them or when the object comes from
     * withActionName.
     */
    public final int slideIndex;
    public final int previousSlideIndex;
    public final boolean completed;

    public WebContentAction(String actionName, boolean isDismissed, boolean isOptIn, boolean endFlow, String externalUrl,
                            String actionType, String actionTag, String localeCode, String buttonLabel,
                            String projectId, String deepLink, String flowTitle, String clickType, String direction,
                            String previousSlideId, String slideId, int slideIndex, int previousSlideIndex, boolean completed) {
        this.actionName = actionName;
        this.isDismissed = isDismissed;
        this.isOptIn = isOptIn;
        this.endFlow = endFlow;
        this.externalUrl = externalUrl;
        this.actionType = actionType;
        this.actionTag = actionTag;
        this.localeCode = localeCode;
        this.buttonLabel = buttonLabel;
        this.projectId = projectId;
        this.deepLink = deepLink;
        this.flowTitle = flowTitle;
        this.clickType = clickType;
        this.direction = direction;
        this.previousSlideId = previousSlideId;
        this.slideId = slideId;
        this.slideIndex = slideIndex;
        this.previousSlideIndex = previousSlideIndex;
        this.completed = completed;
    }

    /**
     * Returns null for a null input, so callers must check the result before use.
     */
    public static WebContentAction build(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        String topLevelType = jsonObject.optString("type");
        JSONObject body;
        // A message without a body, or whose body is not a JSON object, keeps only its top-level
        // type as the action name and takes the defaults of withActionName.
        if((body = jsonObject.optJSONObject("body")) == null) {
            return withActionName(topLevelType);
        }

        // Missing flags default to false, and optString returns missing strings as empty strings
        // rather than null, unlike the nulls set by withActionName.
        final boolean close = body.optBoolean("close", false);
        final boolean optIn = body.optBoolean("optIn", false);
        final boolean endFlow = body.optBoolean("endFlow", false);
        final String type = body.optString("type");
        final String actionTag = body.optString("actionTag");
        // The link is trimmed only when StringUtils.isNotNullAndNotEmpty accepts the untrimmed
        // value, so the stored externalUrl has no surrounding spaces when isExternalRedirection
        // later tests it.
        String externalLink; if(StringUtils.isNotNullAndNotEmpty(externalLink = body.optString("externalLink")))
            externalLink = externalLink.trim();
        final String localeCode = body.optString("localeCode");
        final String buttonLabel = body.optString("buttonLabel");
        final String projectId = body.optString("projectId");
        String deepLink; if(StringUtils.isNotNullAndNotEmpty(deepLink = body.optString("deepLink")))
            deepLink = deepLink.trim();
        final String flowTitle = body.optString("flowTitle");
        final String clickType = body.optString("clickType");
        // The carousel keys carry a carousel prefix in the JSON but are stored under the shorter
        // field names.
        final String direction = body.optString("carouselDirection");
        final String previousSlideId = body.optString("carouselPreviousSlideId");
        final String slideId = body.optString("carouselSlideId");
        final int slideIndex = body.optInt("carouselSlideIndex", -1);
        final int previousSlideIndex = body.optInt("carouselPreviousSlideIndex", -1);
        final boolean completed = body.optBoolean("carouselCompleted", false);

        // Every body-based action is named actionTaken, whatever the top-level type said.
        return new WebContentAction("actionTaken", close, optIn, endFlow, externalLink, type, actionTag,
                localeCode, buttonLabel, projectId, deepLink, flowTitle, clickType, direction,
                previousSlideId, slideId, slideIndex, previousSlideIndex, completed);
    }

    /**
     * Builds an action with no body data: all flags false, all strings null and both carousel
     * indices -1.
     */
    public static WebContentAction withActionName(String actionName) {
        return new WebContentAction(actionName, false, false, false, null, null, null,
                null, null, null,null, null, null, null,
                null, null, -1, -1, false);
    }

    public boolean isLanguageButtonClicked() {
        return "languageButton".equals(clickType);
    }

    public boolean isLanguageSelected() {
        return "onLanguageSelected".equals(actionType);
    }

    public boolean isExternalRedirection() {
        return StringUtils.isNotNullAndNotEmpty(externalUrl);
    }

    public boolean isDeepLinkRedirection() {
        return StringUtils.isNotNullAndNotEmpty(deepLink);
    }

    /**
     * The first match wins. A body with both an externalLink and endFlow true yields
     * external_link, and end_flow is reported only when neither link is present; otherwise
     * actionType is the event name. The second value is always buttonLabel.
     */
    public Pair<String, String> getActionEventAndValuePair() {
        if(isExternalRedirection()) {
            return new Pair<String, String>("external_link", buttonLabel);
        } else if(isDeepLinkRedirection()) {
            return new Pair<String, String>("deep_link", buttonLabel);
        } else if(endFlow) {
            return new Pair<String, String>("end_flow", buttonLabel);
        } else {
            return new Pair<String, String>(actionType, buttonLabel);
        }
    }

    /**
     * Lists every field, printing absent strings as null.
     */
    @Override
    public String toString() {
        return "WebContentAction{" +
                "actionName='" + actionName + '\'' +
                ", externalUrl='" + externalUrl + '\'' +
                ", actionTag='" + actionTag + '\'' +
                ", localeCode='" + localeCode + '\'' +
                ", projectId='" + projectId + '\'' +
                ", deepLink='" + deepLink + '\'' +
                ", flowTitle='" + flowTitle + '\'' +
                ", isDismissed=" + isDismissed +
                ", isOptIn=" + isOptIn +
                ", endFlow=" + endFlow +
                ", buttonLabel='" + buttonLabel + '\'' +
                ", actionType='" + actionType + '\'' +
                ", clickType='" + clickType + '\'' +
                ", direction='" + direction + '\'' +
                ", previousSlideId='" + previousSlideId + '\'' +
                ", slideId='" + slideId + '\'' +
                ", slideIndex=" + slideIndex +
                ", previousSlideIndex=" + previousSlideIndex +
                ", completed=" + completed +
                '}';
    }
}

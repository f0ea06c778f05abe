/*
 * Turns a JSON message from web content into an immutable action. A null input gives null. An
 * object with no "body" object gives an action that carries only the outer "type", with every flag
 * false and every other string null. Otherwise the action name becomes "actionTaken" and the
 * remaining fields are read from the body, with the external link and the deep link trimmed. The
 * query methods then classify the action, and getActionEventAndValuePair picks an event name by a
 * fixed priority.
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
    private final String actionType;
    public final String actionTag;
    public final String localeCode;
    private final String buttonLabel;
    public final String projectId;
    private final String clickType;

    public final String deepLink;
    public final String flowTitle;

    /**
     * Used when the message has no body: all flags are false and all strings are null, so both
     * redirection checks fail and getActionEventAndValuePair falls through to (null, null).
     */
    public WebContentAction(String actionName) {
        this.actionName = actionName;
        this.isDismissed = false;
        this.isOptIn = false;
        this.endFlow = false;
        this.externalUrl = null;
        this.actionType = null;
        this.actionTag = null;
        this.localeCode = null;
        this.buttonLabel = null;
        this.projectId = null;
        this.deepLink = null;
        this.flowTitle = null;
        this.clickType = null;
    }

    /**
     * Full constructor; only build creates actions through it.
     */
    private WebContentAction(String actionName, boolean isDismissed, boolean isOptIn, boolean endFlow, String externalUrl, String actionType, String actionTag, String localeCode, String buttonLabel, String projectId, String deepLink, String flowTitle, String clickType) {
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
    }

    public static WebContentAction build(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        // optString returns an empty string, not null, for an absent key, so a missing outer
        // "type" gives an empty action name.
        String actionName = jsonObject.optString("type");
        JSONObject innerBody = jsonObject.optJSONObject("body");
        if (innerBody == null)
            return new WebContentAction(actionName);

        boolean isDismissed = innerBody.optBoolean("close", false);
        boolean isOptIn = innerBody.optBoolean("optIn", false);
        boolean endFlow = innerBody.optBoolean("endFlow", false);
        // Missing body keys read this way become empty strings rather than null.
        String actionType = innerBody.optString("type");
        String actionTag = innerBody.optString("actionTag");
        String externalUrl = innerBody.optString("externalLink");
        // Surrounding whitespace is removed before the link is stored, so isExternalRedirection
        // and the event pair both see the trimmed value.
        if (StringUtils.isNotNullAndNotEmpty(externalUrl))
            externalUrl = externalUrl.trim();
        String localeCode = innerBody.optString("localeCode");

        String buttonLabel = innerBody.optString("buttonLabel");
        String projectId = innerBody.optString("projectId");
        String deepLink = innerBody.optString("deepLink");
        if (StringUtils.isNotNullAndNotEmpty(deepLink))
            deepLink = deepLink.trim();

        String flowTitle = innerBody.optString("flowTitle");
        String clickType = innerBody.optString("clickType");

        // Once a body exists, the outer "type" is dropped and every action is named "actionTaken";
        // the body's own "type" is kept as actionType.
        return new WebContentAction("actionTaken", isDismissed, isOptIn, endFlow, externalUrl, actionType, actionTag, localeCode, buttonLabel, projectId, deepLink, flowTitle, clickType);
    }

    public boolean isLanguageButtonClicked(){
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
     * Returns one of the following pair:
     *  1. close
     *  2. end_flow
     *  3. external_link
     *  4. deep_link
     *  5. remainder custom action
     */
    public Pair<String, String> getActionEventAndValuePair() {
        // Checks run in this order: external link, deep link, endFlow, close. For example, a body
        // with "close": true and a non-empty "deepLink" yields ("deep_link", buttonLabel).
        if (isExternalRedirection())
            return new Pair<>("external_link", buttonLabel);

        if (isDeepLinkRedirection())
            return new Pair<>("deep_link", buttonLabel);

        if (endFlow)
            return new Pair<>("end_flow", buttonLabel);

        if (isDismissed)
            return new Pair<>("close", buttonLabel);

        // The fallback pairs the body's type with a null value; for an action without a body, both
        // parts are null.
        return new Pair<>(actionType, null);
    }

}

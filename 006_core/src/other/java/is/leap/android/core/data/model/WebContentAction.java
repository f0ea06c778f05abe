/*
 * Parses an action message from web content into flags and links, and maps it to an event name and
 * value. A message without a body becomes a plain action named by its type, with every flag off. A
 * message with a body is always named actionTaken and carries the body's fields and the body
 * object itself.
 */
package is.leap.android.core.data.model;

import android.util.Pair;

import org.json.JSONObject;

public class WebContentAction {
    public final String actionName;
    public final boolean dismissAction;
    public final boolean optInAction;
    public final boolean endFlow;
    public final String internalUrl,externalUrl;
    public final String actionTag,actionType;
    public final int flowOpted;
    public final String localeCode;
    public JSONObject innerBody;
    public final String buttonLabel;

    /**
     * Builds an action with only a name: flags are false, flowOpted is -1 and every other string
     * is null.
     */
    public WebContentAction(String actionName) {
        this.actionName = actionName;
        this.dismissAction = false;
        this.optInAction = false;
        this.endFlow = false;
        this.flowOpted = -1;
        this.internalUrl = null;
        this.externalUrl = null;
        this.actionTag = null;
        this.innerBody = null;
        this.localeCode = null;
        this.actionType = null;
        this.buttonLabel = null;
    }

    private WebContentAction(String actionName, boolean dismissAction, boolean optInAction, int flowOpted, boolean endFlow, String internalUrl, String externalUrl, String actionType, String actionTag, String localeCode, String buttonLabel, JSONObject innerBody) {
        this.actionName = actionName;
        this.dismissAction = dismissAction;
        this.optInAction = optInAction;
        this.endFlow = endFlow;
        this.flowOpted = flowOpted;
        this.internalUrl = internalUrl;
        this.externalUrl = externalUrl;
        this.actionType = actionType;
        this.actionTag = actionTag;
        this.localeCode = localeCode;
        this.innerBody = innerBody;
        this.buttonLabel = buttonLabel;
    }

    public static WebContentAction build(JSONObject jsonBody) {
        if (jsonBody == null)
            return null;

        // The outer type becomes actionName; the body's own type becomes actionType below.
        String actionName = jsonBody.optString("type");
        JSONObject innerBody = jsonBody.optJSONObject("body");
        if (innerBody == null) {
            return new WebContentAction(actionName);
        }
        boolean close = innerBody.optBoolean("close", false);
        boolean optIn = innerBody.optBoolean("optIn", false);
        boolean endFlow = innerBody.optBoolean("endFlow", false);
        // flowOpted is -1 when the body has no flowId.
        int flowId = innerBody.optInt("flowId", -1);
        // optString returns an empty string for a missing key, so these strings are empty rather
        // than null. The redirection checks test for both null and empty.
        String internalUrl = innerBody.optString("deepLink");
        String actionType = innerBody.optString("type");
        String actionTag = innerBody.optString("actionTag");
        String externalUrl = innerBody.optString("externalLink");
        String localeCode = innerBody.optString("localeCode");
        String buttonLabel = innerBody.optString("buttonLabel");

        return new WebContentAction("actionTaken", close, optIn, flowId, endFlow, internalUrl, externalUrl, actionType, actionTag, localeCode, buttonLabel, innerBody);
    }

    public boolean isOptIn() {
        return optInAction;
    }

    public boolean isLanguageSelected() {
        return "onLanguageSelected".equals(actionType);
    }

    public boolean isDismissed() {
        return dismissAction;
    }

    public boolean isExternalRedirection() {
        return externalUrl != null && !externalUrl.isEmpty();
    }

    public boolean isInternalRedirection() {
        return internalUrl != null && !internalUrl.isEmpty();
    }

    /**
     * Checks run in a fixed order: external link, deep link, end of flow, close, then a fallback
     * of actionType with no value. A body with both externalLink and close set to true therefore
     * reports external_link with the button label. An action built without a body reports a pair
     * of nulls.
     */
    public Pair<String, String> getActionEventAndValuePair() {
        if(isExternalRedirection())
            return new Pair<>("external_link", buttonLabel);
        else if(isInternalRedirection())
            return new Pair<>("deep_link", buttonLabel);
        else if (endFlow)
            return new Pair<>("end_flow", buttonLabel);
        else if(isDismissed())
            return new Pair<>("close", buttonLabel);
        return new Pair<>(actionType, null);
    }
}

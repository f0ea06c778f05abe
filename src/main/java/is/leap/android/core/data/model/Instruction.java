/*
 * Models one guidance instruction: sound name, assist description, dismissal rules, content file
 * map and event details, plus weak references to the views the assist is drawn on. build derives
 * the dismissal flags from the stage type and gives each instance a fresh random id. fromJson
 * calls build, rebuilds the AssistInfo against a base URL and folder, and wraps the result in a
 * new Instruction with the project and step details. The view references are set after building
 * and read back through AppUtils.getWeakView, so the instruction does not keep those views alive.
 */
package is.leap.android.core.data.model;

import android.view.View;

import is.leap.android.core.Logger;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Instruction {

    /**
     * Locale-keyed sounds filled by addSoundInfo; empty until then.
     */
    public Map<String, SoundInfo> soundInfoMap = new HashMap<>();
    public final String soundName;
    public final AssistInfo assistInfo;
    public final boolean dismissible;
    public final boolean dismissibleOnUserInput; // If false, the instruction cannot be dismissed on user input
    public Map<String, String> contentFileUriMap = new HashMap<>();
    public final String uniqueId;
    public String projectName;
    public String stepName;
    /**
     * Project and step details, keyed with a value type prefix ("string.", "int."), that the AUI
     * attaches to the events of this instruction.
     */
    public Map<String, Object> eventParams = new HashMap<>();
    /**
     * The scroll view on which the view is present
     */
    private WeakReference<View> scrollViewRef;
    /**
     * The view on which tooltip/pointer should be attached
     */
    private WeakReference<View> pointerViewRef;
    private WeakReference<View> appBarLayoutViewRef;

    /**
     * False until setShouldTrackTouchOnAUI is called.
     */
    private boolean shouldTrackTouchOnAUI;

    public Instruction(String soundName, AssistInfo assistInfo, boolean dismissible, boolean dismissibleOnUserInput, String uniqueId) {
        this.soundName = soundName;
        this.assistInfo = assistInfo;
        this.dismissible = dismissible;
        this.dismissibleOnUserInput = dismissibleOnUserInput;
        this.uniqueId = uniqueId;
    }

    public static Instruction build(JSONObject jsonObject, String stageType) throws JSONException {

        if (jsonObject == null) {
            return null;
        }

        String soundName = jsonObject.optString("soundName"); // Optional
        AssistInfo assistInfo = AssistInfo.build(jsonObject.optJSONObject("assistInfo"));
        boolean dismissible = false;
        boolean dismissibleOnUserInput = false;
        // Dismissal by stage type: "SEQUENCE" sets dismissible only. "MANUAL_SEQUENCE" with an
        // autoDismissDelay of 0 or more sets both flags. Any other stage, or a manual sequence
        // without auto-dismiss, leaves both false.
        if ("SEQUENCE".equals(stageType)) {
            dismissible = true;
        }
        if ("MANUAL_SEQUENCE".equals(stageType) && assistInfo != null && assistInfo.autoDismissDelay >= 0) {
            dismissible = true;
            dismissibleOnUserInput = true;
        }
        // A new random id on every call, so two builds of the same JSON get different ids.
        String uniqueId = StringUtils.getRandomUUID();
        return new Instruction(soundName,  assistInfo, dismissible, dismissibleOnUserInput, uniqueId);
    }

    /**
     * Builds the instruction of a project config: content URLs are resolved against baseUrl and
     * mapped to files in folder. tag names the owner (e.g. "Stage: 4") in the log of a parse error,
     * which also carries eventParams.
     */
    public static Instruction fromJson(JSONObject jsonObject, String tag, String stageType, String baseUrl,
                                       String folder, String projectName, String stepName,
                                       Map<String, Object> eventParams) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        Instruction instruction;
        try {
            // On a JSONException the log entry carries tag and eventParams, then the same
            // exception propagates to the caller.
            instruction = build(jsonObject, stageType);
        } catch (JSONException e) {
            Logger.logConfigError(tag + ": invalid instruction " + eventParams, e);
            throw e;
        }
        // The AssistInfo made by build is replaced by this one, built with baseUrl and folder.
        // soundName, the dismissal flags and uniqueId carry over from the first instruction.
        AssistInfo assistInfo = AssistInfo.build(jsonObject.optJSONObject("assistInfo"), baseUrl, folder);
        Instruction result = new Instruction(instruction.soundName, assistInfo, instruction.dismissible,
                instruction.dismissibleOnUserInput, instruction.uniqueId);
        result.projectName = projectName;
        result.stepName = stepName;
        // A null eventParams keeps the empty map from the field initializer.
        if (eventParams != null) {
            result.eventParams = eventParams;
        }
        return result;
    }

    /**
     * Returns true when there is no instruction or no assist info, and otherwise defers to
     * AssistInfo.
     */
    public static boolean isAssistNotDailogType(Instruction instruction) {
        if (instruction != null && instruction.assistInfo != null) {
            return instruction.assistInfo.isAssistNotDailogType();
        }
        return true;
    }

    public void setPointerView(View pointerView) {
        // Each call wraps the view in a new weak reference, replacing any earlier one; the scroll
        // and app bar setters work the same way.
        this.pointerViewRef = new WeakReference<>(pointerView);
    }

    public View getPointerView() {
        return AppUtils.getWeakView(pointerViewRef);
    }

    public View getScrollView() {
        return AppUtils.getWeakView(scrollViewRef);
    }

    public void setScrollView(View scrollView) {
        this.scrollViewRef = new WeakReference<>(scrollView);
    }

    public void addSoundInfo(String locale, SoundInfo soundInfo) {
        soundInfoMap.put(locale, soundInfo);
    }

    /**
     * Checks if the Assist is the CLICK type.
     * @return true if Assist instruction is of type CLICK, false otherwise.
     */
    public boolean isAssistClickType() {
        return assistInfo != null &&
                "CLICK".equals(assistInfo.type);
    }

    public String getHtmlUrl() {
        if (assistInfo == null) return null;
        return assistInfo.htmlUrl;
    }

    public SoundInfo getSoundInfoByLocale(String locale) {
        SoundInfo soundInfo = null;
        // Null when the map is null or empty, or when the locale has no entry.
        if (soundInfoMap != null && !soundInfoMap.isEmpty()) {
            soundInfo = soundInfoMap.get(locale);
        }
        return soundInfo;
    }

    public boolean isAutoDismiss() {
        // A delay of 0 counts as auto-dismiss; a negative one, such as -1, does not.
        return assistInfo != null && assistInfo.autoDismissDelay >= 0;
    }

    public long getAutoDismissDelay() {
        if (assistInfo != null) {
            return assistInfo.autoDismissDelay;
        }
        // With no assist info this returns 0 while isAutoDismiss reports false. A 0 here therefore
        // does not by itself mean auto-dismiss; isAutoDismiss tells the cases apart.
        return 0L;
    }

    public void setAppBarLayoutView(View appBarLayoutView) {
        this.appBarLayoutViewRef = new WeakReference<>(appBarLayoutView);
    }

    public View getAppBarLayoutView() {
        return AppUtils.getWeakView(appBarLayoutViewRef);
    }

    public void setAUIFileUriMap(Map<String, String> assistContentFileUriMap) {
        this.contentFileUriMap = assistContentFileUriMap;
    }

    public boolean isAnchoredAssist() {
        if (assistInfo == null) return false;
        String type = assistInfo.type;
        // True only for the ten type names listed here. It is false when the type is any other
        // value, and the line above returns false when assistInfo is null.
        return "HIGHLIGHT_WITH_DESC".equals(type) || "TOOLTIP".equals(type) || "BEACON".equals(type) || "LABEL".equals(type) || "FINGER_RIPPLE".equals(type)
                || "SWIPE_LEFT".equals(type) || "SWIPE_RIGHT".equals(type) || "SWIPE_UP".equals(type) || "SWIPE_DOWN".equals(type)
                || "SPOT".equals(type);
    }

    public void setShouldTrackTouchOnAUI(boolean shouldTrackTouchOnAUI) {
        this.shouldTrackTouchOnAUI = shouldTrackTouchOnAUI;
    }

    public boolean shouldTrackTouchOnAUI() {
        return shouldTrackTouchOnAUI;
    }
}

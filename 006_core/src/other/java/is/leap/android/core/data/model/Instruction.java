/*
 * Represents one step of a flow: its assist, sound name and dismiss flags, plus per-locale sound
 * info and content file URIs that are filled in later. fromJson derives the dismiss flags from the
 * flow type and gives each instance a fresh random id. Views found on screen are held through weak
 * references, so the step never keeps them reachable.
 */
package is.leap.android.core.data.model;

import android.view.View;

import is.leap.android.core.util.DeviceIdUtil;
import is.leap.android.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Instruction {
    public final AssistInfo assistInfo;
    public final String soundName;
    /**
     * Set for SEQUENCE flows, and for MANUAL_SEQUENCE steps that have an auto-dismiss delay.
     */
    public final boolean dismissible;
    public final boolean dismissibleOnUserInput;
    public final String uniqueId;
    public Map<String, SoundInfo> soundInfoMap = new HashMap<>();
    public Map<String, String> contentFileUriMap = new HashMap<>();

    private WeakReference<View> pointerViewRef;
    private WeakReference<View> scrollViewRef;

    private WeakReference<View> appBarViewRef;

    public Instruction(String soundName, AssistInfo assistInfo, boolean dismissible, boolean dismissibleOnUserInput, String uniqueId) {
        this.soundName = soundName;
        this.assistInfo = assistInfo;
        this.dismissible = dismissible;
        this.dismissibleOnUserInput = dismissibleOnUserInput;
        this.uniqueId = uniqueId;
    }

    public static Instruction fromJson(JSONObject instJson, String flowType) throws JSONException {
        if (instJson == null) {
            return null;
        }
        String soundName = instJson.optString("soundName");
        AssistInfo assistInfo = AssistInfo.fromJson(instJson.optJSONObject("assistInfo"));
        // Example: MANUAL_SEQUENCE with autoDismissDelay 3000 gives dismissible true and
        // dismissibleOnUserInput true; with -1 both stay false. SEQUENCE gives true and false.
        boolean isMultiStepSequence = "SEQUENCE".equals(flowType);
        boolean dismissibleOnUserInput = false;
        if ("MANUAL_SEQUENCE".equals(flowType) && assistInfo != null && assistInfo.autoDismissDelay >= 0) {
            isMultiStepSequence = true;
            dismissibleOnUserInput = true;
        }
        // The id is random on each parse, so parsing the same JSON twice yields two different ids.
        String uniqueId = StringUtils.getRandomUUID();
        return new Instruction(soundName, assistInfo, isMultiStepSequence, dismissibleOnUserInput, uniqueId);
    }

    /**
     * With no instruction or no assist the result is true, so the step is treated as not a dialog.
     */
    public static boolean isAssistNotDailogType(Instruction instruction) {
        if (instruction != null && instruction.assistInfo != null) {
            return instruction.assistInfo.isNotDialogType();
        }
        return true;
    }

    public void setPointerView(View pointerView) {
        // Held weakly so that a detached view can still be garbage collected.
        this.pointerViewRef = new WeakReference<>(pointerView);
    }

    public View getPointerView() {
        return DeviceIdUtil.getReferent(this.pointerViewRef);
    }

    public View getScrollView() {
        return DeviceIdUtil.getReferent(this.scrollViewRef);
    }

    public void setScrollView(View scrollView) {
        this.scrollViewRef = new WeakReference<>(scrollView);
    }

    public void putSoundInfo(String locale, SoundInfo soundInfo) {
        soundInfoMap.put(locale, soundInfo);
    }

    public boolean isAssistClickType() {
        return assistInfo != null && "CLICK".equals(assistInfo.type);
    }

    public SoundInfo getSoundInfoByLocale(String locale) {
        // Null when there is no sound info at all, or none for that locale.
        if (soundInfoMap == null || soundInfoMap.isEmpty()) {
            return null;
        }
        return soundInfoMap.get(locale);
    }

    public boolean hasAutoDismissDelay() {
        return (assistInfo != null && assistInfo.autoDismissDelay >= 0);
    }

    public long getAutoDismissDelay() {
        // Returns 0 when there is no assist, and -1 when the assist has no delay, so check
        // hasAutoDismissDelay first.
        return assistInfo != null ? assistInfo.autoDismissDelay : 0L;
    }

    public void setAppBarLayoutView(View appBarView) {
        this.appBarViewRef = new WeakReference<>(appBarView);
    }

    public View getAppBarLayoutView() {
        return DeviceIdUtil.getReferent(this.appBarViewRef);
    }

    public void setContentFileUriMap(Map<String, String> contentFileUriMap) {
        // Replaces the map reference, so the caller's map is shared rather than copied.
        this.contentFileUriMap = contentFileUriMap;
    }

}

/*
 * Parses one stage of a flow from JSON into an immutable Stage whose id, name, identifiers,
 * weight, tagged events, checkpoint flag, trigger and unique ID are handed to the LeapContext
 * superclass. build first checks the mandatory keys and reads the native and web identifier lists.
 * It then merges the instruction's assist identifier into the matching list and clamps the weight.
 * Nested objects are delegated to their own build methods. The type string drives the sequence
 * predicates at the end.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JSONUtil;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Stage extends LeapContext {

    public final String type;
    /**
     * Passed to JSONUtil.containsKeys at the start of build, before any field is read.
     */
    private static final String[] MANDATORY_FIELDS = {
            "id",
            "name",
            "type"
    };
    public final Transition transition;
    public final Instruction instruction;
    public final boolean isSuccess;
    public final Frequency frequency;

    public Stage(int id, String name, String type, Frequency frequency, List<String> nativeIdentifiers, List<String> webIdentifiers,
                 Instruction instruction, boolean isSuccess, int weight, TagEvent tagEvent, boolean isCheckPointStage, Trigger trigger,
                 Transition transition, String uniqueID) {
        super(id, name, nativeIdentifiers, webIdentifiers, weight, tagEvent, isCheckPointStage, trigger, uniqueID);
        this.type = type;
        this.frequency = frequency;
        this.instruction = instruction;
        this.isSuccess = isSuccess;
        this.transition = transition;
    }

    public static Stage build(JSONObject jsonObject) throws JSONException {
        JSONUtil.containsKeys(jsonObject, MANDATORY_FIELDS);
        int id = jsonObject.getInt("id");
        String name = jsonObject.getString("name");
        String type = jsonObject.getString("type");
        List<String> nativeIdentifiers = JSONUtil.getStringList(jsonObject, "nativeIdentifiers", true);
        List<String> webIdentifiers = JSONUtil.getStringList(jsonObject, "webIdentifiers", true);

        // A stage must be matchable somehow, so build throws when both identifier lookups returned
        // null.
        if (nativeIdentifiers == null && webIdentifiers == null) {
            throw new JSONException("Invalid Stage Object. Must have a native_identifiers or web_identifiers");
        }

        // The stage type is passed along with the optional instruction object so the instruction
        // can be built for that kind of stage.
        Instruction userInstruction = Instruction.build(jsonObject.optJSONObject("instruction"), type);
        // If the instruction points at an assist target, its identifier is appended to the web or
        // native list, chosen by isWeb, so the stage also matches on that target. The list is
        // created when null, and duplicates are skipped. Example: a non-web identifier "btn" with
        // nativeIdentifiers ["a"] gives ["a", "btn"]; if "btn" was already there, the list is
        // unchanged.
        if (userInstruction != null && userInstruction.assistInfo != null) {
            AssistInfo assistInfo = userInstruction.assistInfo;
            String identifier = assistInfo.identifier;
            if (StringUtils.isNotNullAndNotEmpty(identifier)) {
                if (assistInfo.isWeb) {
                    if (webIdentifiers == null) {
                        webIdentifiers = new ArrayList<>();
                    }
                    if (!webIdentifiers.contains(identifier)) {
                        webIdentifiers.add(identifier);
                    }
                } else {
                    if (nativeIdentifiers == null) {
                        nativeIdentifiers = new ArrayList<>();
                    }
                    if (!nativeIdentifiers.contains(identifier)) {
                        nativeIdentifiers.add(identifier);
                    }
                }
            }
        }
        // Without a value this is false.
        boolean isSuccess = jsonObject.optBoolean("isSuccess");

        // Weight defaults to 1, and zero or negative values are raised to 1; for example, a weight
        // of -3 gives 1.
        int weight = jsonObject.optInt("weight", 1);
        if (weight <= 0) {
            weight = 1;
        }
        // Each nested section is optional: optJSONObject gives null for a missing key, and
        // TagEvent, Trigger and Transition build return null for null input.
        JSONObject frequencyObj = jsonObject.optJSONObject("frequency");
        Frequency frequencyPerFlow = Frequency.build(frequencyObj);
        TagEvent taggedEvent = TagEvent.build(jsonObject.optJSONObject("tagged_events"));
        boolean isCheckPointStage = jsonObject.optBoolean("checkpoint", false);
        Trigger trigger = Trigger.build(jsonObject.optJSONObject("trigger"));
        Transition transition = Transition.build(jsonObject.optJSONObject("transition"));
        // org.json's optString returns an empty string, not null, when the key is missing.
        String uniqueID = jsonObject.optString("uniqueID");
        return new Stage(id, name, type, frequencyPerFlow, nativeIdentifiers, webIdentifiers, userInstruction, isSuccess, weight, taggedEvent,
                isCheckPointStage, trigger, transition, uniqueID);
    }

    /**
     * Exact, case-sensitive match, so "sequence" is neither an auto nor a manual sequence.
     */
    public boolean isAutoSequence() {
        return "SEQUENCE".equals(type);
    }

    /**
     * True only for either sequence type with a non-null instruction that reports auto-dismiss.
     * For example, type "SEQUENCE" with no instruction gives false.
     */
    public boolean isAutoDismissible() {
        return (isAutoSequence() || isManualSequence()) && instruction != null && instruction.isAutoDismiss();
    }

    public boolean isManualSequence() {
        return "MANUAL_SEQUENCE".equals(type);
    }

}

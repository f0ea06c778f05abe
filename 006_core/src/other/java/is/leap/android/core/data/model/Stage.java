/*
 * Parses a stage JSON object into an immutable Stage, a LeapContext that also carries a type,
 * frequency, instruction and success flag. fromJson requires "id", "name" and "type" and at least
 * one identifier list. It then parses the instruction for that type. If the instruction's assist
 * info names an identifier, that identifier is merged into the matching identifier list. The type
 * string drives isSequence, isManualSequence and hasSequenceInstruction.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to represent a Stage JSON Object
 */
public class Stage extends LeapContext {

    private static final String[] REQUIRED_KEYS = {
            "id",
            "name",
            "type"
    };

    public final String type;
    public final Frequency frequency;
    public final Instruction instruction;
    public final boolean isSuccess;

    // <editor-fold desc="Constructors">
    public Stage(int id, String name, String type, Frequency frequency, List<String> nativeIdentifiers, List<String> webIdentifiers, Instruction instruction, boolean isSuccess, int weight, boolean isWeb, TaggedEvents taggedEvents, boolean checkpoint, Trigger trigger) {
        // Unlike Page, the constructor takes native identifiers before web ones, the same order as
        // the super call.
        super(id, name, nativeIdentifiers, webIdentifiers, weight, isWeb, taggedEvents, checkpoint, trigger);
        this.type = type;
        this.frequency = frequency;
        this.instruction = instruction;
        this.isSuccess = isSuccess;
    }
    // </editor-fold>

    public boolean isSequence() {
        // This is an exact, case-sensitive match, so a "MANUAL_SEQUENCE" stage is not a sequence
        // here.
        return "SEQUENCE".equals(type);
    }

    // <editor-fold desc="Parse JSON">
    public static Stage fromJson(JSONObject jsonObject, boolean isWeb) {
        JsonUtils.validateRequiredKeys(jsonObject, REQUIRED_KEYS);// required keys validation

        // required keys. If not found will throw JSONException to avoid further error.
        int id = jsonObject.getInt("id");
        String name = jsonObject.getString("name");
        String type = jsonObject.getString("type");
        List<String> nativeIdentifiers = JsonUtils.getStringList(jsonObject, "nativeIdentifiers", true);
        List<String> webIdentifiers = JsonUtils.getStringList(jsonObject, "webIdentifiers", true);

        // This check runs before the assist identifier is merged below. A stage whose only
        // identifier sits inside its instruction is therefore still rejected.
        if (nativeIdentifiers == null && webIdentifiers == null)
            throw new JSONException("Invalid Stage Object. Must have a native_identifiers or web_identifiers");

        // The stage type is passed along so the instruction is parsed with knowledge of the stage
        // kind; optJSONObject yields null when "instruction" is absent.
        Instruction instruction = Instruction.fromJson(jsonObject.optJSONObject("instruction"), type);

        if (instruction != null && instruction.assistInfo != null) {
            // Manual-sequence stages always get autoFocus switched on, whatever the JSON says.
            if ("MANUAL_SEQUENCE".equals(type)) {
                instruction.assistInfo.autoFocus = true;
            }

            String identifier = instruction.assistInfo.identifier;
            if (StringUtils.isNotNullAndNotEmpty(identifier)) {
                // The target list is chosen by the assist info's own isWeb flag, not by the
                // stage's isWeb parameter. A list is created if that side had none.
                if (instruction.assistInfo.isWeb) {
                    if (webIdentifiers == null) webIdentifiers = new ArrayList<>();
                    // The contains check keeps the identifier from being added twice when the JSON
                    // already lists it.
                    if (!webIdentifiers.contains(identifier))
                        webIdentifiers.add(identifier);
                } else {
                    if (nativeIdentifiers == null) nativeIdentifiers = new ArrayList<>();
                    if (!nativeIdentifiers.contains(identifier))
                        nativeIdentifiers.add(identifier);
                }
            }
        }

        // Without a default, a missing "isSuccess" reads as false.
        boolean isSuccess = jsonObject.optBoolean("isSuccess");
        int weight = jsonObject.optInt("weight", 1);

        // Same clamp as pages: weight 0 or below becomes 1.
        if (weight <= 0)
            weight = 1;

        Frequency frequency = Frequency.fromJson(jsonObject.optJSONObject("frequency"));
        // The key is "tagged_events"; TaggedEvents.fromJson returns null for a missing object.
        TaggedEvents taggedEvents = TaggedEvents.fromJson(jsonObject.optJSONObject("tagged_events"));

        boolean checkpoint = jsonObject.optBoolean("checkpoint", false);

        // Trigger.fromJson returns null when "trigger" is absent.
        Trigger trigger = Trigger.fromJson(jsonObject.optJSONObject("trigger"));

        return new Stage(id, name, type, frequency, nativeIdentifiers, webIdentifiers, instruction, isSuccess, weight, isWeb, taggedEvents, checkpoint, trigger);
    }
    // </editor-fold>

    @Override
    public boolean hasNativeIdentifiers() {
        return nativeIdentifiers != null && nativeIdentifiers.size() > 0;
    }

    /**
     * True only for SEQUENCE or MANUAL_SEQUENCE stages that have an instruction reporting an
     * auto-dismiss delay. Any other type returns false even with such an instruction.
     */
    public boolean hasSequenceInstruction() {
        return (isSequence() || isManualSequence()) && instruction != null && instruction.hasAutoDismissDelay();
    }

    public boolean isManualSequence() {
        return "MANUAL_SEQUENCE".equals(type);
    }
}

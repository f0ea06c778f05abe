/*
 * Models an assist parsed from a JSON object. fromJson checks the id, name and type keys and reads
 * the identifier lists and an instruction. It then adds the instruction's own identifier to the
 * native or web list that matches its platform before calling the LeapContext constructor. The
 * type string affects parsing, because a MANUAL_SEQUENCE type turns on auto-focus, and it also
 * drives the sequence checks. The instruction field can still be reassigned after construction.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Assist extends LeapContext {
    /**
     * These keys are checked before any getter runs. localeCode is read later with getString, so
     * it must also be present or fromJson throws JSONException.
     */
    private final static String[] REQUIRED_KEYS = {"id", "name", "type"};
    public final FrequencyLimit terminationFrequency;
    public final String type;
    public final String localeCode;
    public Instruction instruction;

    public Assist(int id, String name, String type, List<String> nativeIdentifiers, List<String> webIdentifiers, Instruction instruction, int weight, boolean isWeb, Trigger trigger, TaggedEvents taggedEvents, FrequencyLimit terminationFrequency, String localeCode) {
        super(id, name, nativeIdentifiers, webIdentifiers, weight, isWeb, taggedEvents, false, trigger);
        this.type = type;
        this.instruction = instruction;
        this.terminationFrequency = terminationFrequency;
        this.localeCode = localeCode;
    }

    /**
     * When isDefault is set, terminationFrequency is not parsed and stays null.
     */
    public static Assist fromJson(JSONObject assistJSON, boolean isDefault) throws JSONException {
        JsonUtils.validateRequiredKeys(assistJSON, REQUIRED_KEYS);

        int id = assistJSON.getInt("id");
        String name = assistJSON.getString("name");
        String type = assistJSON.getString("type");
        List<String> nativeIdentifiers = JsonUtils.getStringList(assistJSON, "nativeIdentifiers", true);
        List<String> webIdentifiers = JsonUtils.getStringList(assistJSON, "webIdentifiers", true);
        // A JSON object with neither identifier list cannot become an Assist.
        if (nativeIdentifiers == null && webIdentifiers == null)
            throw new JSONException("Invalid Assist Object. Must have a native_identifiers or web_identifiers");

        Instruction instruction = Instruction.fromJson(assistJSON.optJSONObject("instruction"), type);
        // The instruction's identifier is merged into the list for its platform. The list is
        // created if it is absent and duplicates are skipped, so an assist whose only identifier
        // sits in the instruction can still be matched through that list.
        if (instruction != null && instruction.assistInfo != null) {
            if ("MANUAL_SEQUENCE".equals(type))
                instruction.assistInfo.autoFocus = true;

            String identifier = instruction.assistInfo.identifier;
            if (StringUtils.isNotNullAndNotEmpty(identifier)) {
                if (instruction.assistInfo.isWeb) {
                    if (webIdentifiers == null) {
                        webIdentifiers = new ArrayList<>();
                    }
                    if (!webIdentifiers.contains(identifier))
                        webIdentifiers.add(identifier);
                } else {
                    if (nativeIdentifiers == null) {
                        nativeIdentifiers = new ArrayList<>();
                    }
                    if (!nativeIdentifiers.contains(identifier))
                        nativeIdentifiers.add(identifier);
                }
            }
        }

        // A missing, zero or negative weight becomes 1; for example, -3 is stored as 1.
        int weight = assistJSON.optInt("weight", 1);
        if (weight <= 0)
            weight = 1;

        boolean isWeb = assistJSON.optBoolean("isWeb", false);
        Trigger trigger = Trigger.fromJson(assistJSON.optJSONObject("trigger"));
        TaggedEvents taggedEvents = TaggedEvents.fromJson(assistJSON.optJSONObject(TAGGED_EVENTS));
        FrequencyLimit terminationFrequency = !isDefault ? FrequencyLimit.fromJson(assistJSON.optJSONObject("terminationFrequency")) : null;
        String localeCode = assistJSON.getString("localeCode");
        return new Assist(id, name, type, nativeIdentifiers, webIdentifiers, instruction, weight, isWeb, trigger, taggedEvents, terminationFrequency, localeCode);
    }

    public boolean isSequence() {
        return "SEQUENCE".equals(type);
    }

    public boolean isManualSequence() {
        return "MANUAL_SEQUENCE".equals(type);
    }

    /**
     * True only for SEQUENCE or MANUAL_SEQUENCE types whose instruction reports an auto-dismiss
     * delay.
     */
    public boolean hasRunnableSequence(){
        return (isSequence() || isManualSequence()) && instruction != null && instruction.hasAutoDismissDelay();
    }

    /**
     * The base class accepts a null trigger, but an assist with no trigger is never
     * trigger-allowed.
     */
    @Override
    public boolean isTriggerAllowed() {
        return trigger != null && trigger.isDelayOrInstant();
    }
}

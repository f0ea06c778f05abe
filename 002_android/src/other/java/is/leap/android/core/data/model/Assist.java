/*
 * Turns one assist JSON record into a LeapContext subtype. The required keys are checked first,
 * then the instruction is parsed using the assist type. The instruction's own anchor identifier is
 * then folded into the native or web identifier list, so matching on identifiers also sees the
 * anchor. The resulting object reports whether it is a runnable sequence and whether its trigger
 * is active.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JsonUtils;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Assist extends LeapContext {

    public final String type;

    /**
     * Not final, unlike the other fields, so the parsed instruction can be replaced after
     * construction.
     */
    public Instruction instruction;

    public final TerminationFrequency terminationFrequency;

    public final String localeCode;


    public Assist(int id, String name, String type, List<String> nativeIdentifiers,
                  List<String> webIdentifiers, Instruction instruction, int weight, boolean isWeb,
                  LeapTrigger trigger, TaggedEvents taggedEvents, TerminationFrequency terminationFrequency, String localeCode) {
        super(id, name, nativeIdentifiers,webIdentifiers, weight, isWeb, taggedEvents, false, trigger);
        this.type = type;
        this.instruction = instruction;
        this.terminationFrequency = terminationFrequency;
        this.localeCode = localeCode;
    }

    public static Assist fromJson(JSONObject obj) throws JSONException {

        // REQUIRED_KEYS covers only id, name and type; the other keys are read with defaults,
        // except localeCode.
        JsonUtils.requireKeys(obj, REQUIRED_KEYS);

        int assistId = obj.getInt(Fields.ID);

        String assistName = obj.getString(Fields.NAME);

        String type = obj.getString(Fields.TYPE);

        List<String> nativeIdentifiers = JsonUtils.optStringList(obj, Fields.NATIVE_IDENTIFIERS, true);
        List<String> webIdentifiers = JsonUtils.optStringList(obj, Fields.WEB_IDENTIFIERS, true);

        // A record is rejected only when both identifier lists come back null; either one alone is
        // enough.
        if (nativeIdentifiers == null&&webIdentifiers ==null) {
            throw new JSONException("Invalid Assist Object. Must have a native_identifiers or web_identifiers");
        }

        JSONObject jsonInstructionObj = obj.optJSONObject(Fields.INSTRUCTION);

        // The instruction object may be null here, because optJSONObject returns null for a
        // missing key; the assist type is passed along with it.
        Instruction instruction = Instruction.fromJson(jsonInstructionObj, type);

        AssistInfo assistInfo;
        if (instruction != null && (assistInfo = instruction.assistInfo) != null) {
            // A manual sequence always gets autoFocus forced on, which changes the parsed
            // AssistInfo in place.
            if ("MANUAL_SEQUENCE".equals(type)) assistInfo.autoFocus = true;
            List<String> identifiers;
            String assistIdentifier = assistInfo.identifier;
            // The anchor identifier goes into the web or native list according to
            // assistInfo.isWeb, and that list is created if it was null. Example: native list
            // ["a"] with a non-web identifier "b" becomes ["a","b"]; identifier "a" leaves it
            // unchanged, because contains() stops duplicates.
            if (StringUtils.isNotNullAndNotEmpty(assistIdentifier)) {
                if (assistInfo.isWeb) {
                    if (webIdentifiers == null) webIdentifiers = new ArrayList<>();
                    identifiers = webIdentifiers;
                } else {
                    if (nativeIdentifiers == null) nativeIdentifiers = new ArrayList<>();
                    identifiers = nativeIdentifiers;
                }
                if (!identifiers.contains(assistIdentifier)) identifiers.add(assistIdentifier);
            }
        }

        // Missing weight defaults to 1, and zero or negative values are clamped: weight -3 or 0
        // becomes 1.
        int weight = obj.optInt(Fields.WEIGHT, 1);
        if (weight <= 0) weight = 1;

        boolean isWeb = obj.optBoolean(Fields.IS_WEB, false);

        LeapTrigger trigger = LeapTrigger.fromJson(obj.optJSONObject(Fields.TRIGGER));

        TaggedEvents taggedEvents = TaggedEvents.fromJson(obj.optJSONObject(Fields.TAGGED_EVENTS));

        TerminationFrequency terminationFrequency = TerminationFrequency.fromJson(obj.optJSONObject(Fields.TERMINATION_FREQUENCY));

        // getString throws JSONException when localeCode is absent, even though it is not in
        // REQUIRED_KEYS.
        String localeCode = obj.getString(Fields.LOCALE_CODE);
        return new Assist(assistId, assistName, type, nativeIdentifiers, webIdentifiers, instruction, weight, isWeb, trigger, taggedEvents, terminationFrequency, localeCode);
    }

    public boolean isSequence(){ return "SEQUENCE".equals(type);}

    public boolean isManualSequence(){ return "MANUAL_SEQUENCE".equals(type); }

    /**
     * Runnable needs type SEQUENCE or MANUAL_SEQUENCE, a parsed instruction, and
     * instruction.isValid(); any other type is never runnable.
     */
    public boolean isRunnable() {
        return (isSequence() || isManualSequence()) && instruction != null && instruction.isValid();
    }

    @Override
    public boolean hasTrigger() {
        return this.trigger != null && this.trigger.isActive();
    }

    private static final String[] REQUIRED_KEYS = {Fields.ID, Fields.NAME, Fields.TYPE};


    /**
     * JSON key names; tagged events is the one key in snake case.
     */
    private static class Fields {
        private static final String ID = "id";
        private static final String NAME = "name";
        private static final String TYPE = "type";
        private static final String NATIVE_IDENTIFIERS = "nativeIdentifiers";
        private static final String WEB_IDENTIFIERS = "webIdentifiers";
        private static final String INSTRUCTION = "instruction";
        private static final String TERMINATION_FREQUENCY = "terminationFrequency";
        private static final String LOCALE_CODE = "localeCode";
        private static final String WEIGHT = "weight";
        private static final String IS_WEB = "isWeb";
        private static final String TRIGGER = "trigger";
        private static final String TAGGED_EVENTS = "tagged_events";
    }
}

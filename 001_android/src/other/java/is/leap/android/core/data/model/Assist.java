/*
 * Models an assist parsed from JSON config, adding a type, an instruction, a termination frequency
 * and a locale code to the fields it passes to LeapContext. build checks the mandatory keys and
 * reads both identifier lists, rejecting the object when both are null. It then merges the
 * instruction's assistInfo identifier into the matching list, clamps the weight, and reads the
 * trigger, the tagged events and, outside preview configs, the termination frequency. The type
 * predicates compare the type string against fixed values, and isAutoDismissible consults the
 * instruction only for the two sequence types.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JSONUtil;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Assist extends LeapContext {

    public final String type;
    public       Instruction  instruction;
    public final AssistTerminationFrequency terminationFrequency;
    public final String localeCode;
    /**
     * id, name and type are then read with getInt and getString, which throw JSONException when a
     * key is absent or has the wrong type.
     */
    private static final String[] MANDATORY_FIELDS = {"id", "name", "type"};

    @SuppressWarnings("ConstantConditions")
    public Assist(int id, String name, String type,
                  List<String> nativeIdentifiers, List<String> webIdentifiers,
                  Instruction instruction, int weight, Trigger trigger, TagEvent tagEvent,
                  AssistTerminationFrequency terminationFrequency, String localeCode,
                  String uniqueID) {
        super(id, name, nativeIdentifiers, webIdentifiers, weight, tagEvent, false, trigger,
                uniqueID);
        this.type = type;
        this.instruction = instruction;
        this.terminationFrequency = terminationFrequency;
        this.localeCode = localeCode;
    }

    @SuppressWarnings("ConstantConditions")
    public static Assist build(JSONObject jsonObject, boolean isPreviewConfig) throws
            JSONException {

        JSONUtil.containsKeys(jsonObject, MANDATORY_FIELDS);
        final int id = jsonObject.getInt("id");
        final String name  = jsonObject.getString("name");
        final String type = jsonObject.getString("type");
        // Either list may come back null; the check below rejects the object only when both are
        // null.
        List<String> nativeIdentifiers = JSONUtil.getStringList(jsonObject, "nativeIdentifiers",
                true);
        List<String> webIdentifiers = JSONUtil.getStringList(jsonObject, "webIdentifiers", true);

        // An assist must be matchable by at least one kind of identifier, so JSON with neither
        // list fails here, before the instruction is parsed.
        if (nativeIdentifiers == null && webIdentifiers == null) {
            throw new JSONException("Invalid Assist Object. Must have a " +
                    "native_identifiers or web_identifiers");
        }

        Instruction instruction = Instruction.build(jsonObject.optJSONObject("instruction"),
                type);

        // The assist info identifier is added to the matching identifier list
        if (instruction != null && instruction.assistInfo != null) {
            AssistInfo assistInfo = instruction.assistInfo;
            String identifier = assistInfo.identifier;

            // A null or empty identifier is skipped. Otherwise it goes into the web list when
            // assistInfo.isWeb is set, else into the native list. The list is created if null and
            // the identifier is skipped if already present, so native [a] plus native identifier a
            // stays [a].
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

        // Note: A valid weight should always be greater than 0
        int weight = jsonObject.optInt("weight", 1);
        // A missing weight defaults to 1, and zero or negative values are replaced, so a weight of
        // -3 becomes 1.
        if (weight <= 0) {
            weight = 1;
        }

        JSONObject triggerObj = jsonObject.optJSONObject("trigger");
        Trigger trigger = Trigger.build(triggerObj);

        TagEvent  tagEvent = TagEvent.build(jsonObject.optJSONObject("tagged_events"));

        // The terminationFrequency is not read for preview configs
        AssistTerminationFrequency terminationFrequency = null;

        // For preview configs terminationFrequency stays null even when the JSON contains the key.
        if (!isPreviewConfig) {
            JSONObject seenFrequencyObj = jsonObject.optJSONObject("terminationFrequency");
            terminationFrequency = AssistTerminationFrequency.build(seenFrequencyObj);
        }

        // localeCode is required in practice: getString throws JSONException when it is missing,
        // even though it is not listed in MANDATORY_FIELDS.
        String localeCode  = jsonObject.getString("localeCode");

        String  uniqueID = jsonObject.optString("uniqueID");

        return new Assist(id, name, type, nativeIdentifiers, webIdentifiers, instruction,
                weight, trigger, tagEvent, terminationFrequency, localeCode, uniqueID);
    }

    public boolean isAutoSequence() {
        return "SEQUENCE".equals(type);
    }

    public boolean isManualSequence() {
        return "MANUAL_SEQUENCE".equals(type);
    }

    public boolean isNormal() {
        return "NORMAL".equals(type);
    }

    /**
     * Only SEQUENCE and MANUAL_SEQUENCE assists can be auto-dismissible, and only when an
     * instruction exists and reports auto-dismiss. NORMAL and any other type return false.
     */
    public boolean isAutoDismissible() {
        if (isAutoSequence() || isManualSequence()) {
            return instruction != null && instruction.isAutoDismiss();
        }

        return false;
    }

    @Override
    public boolean isTriggerInstantOrDelay() {
        // Returns false when no trigger was parsed.
        return trigger != null && trigger.isInstantOrDelay();
    }
}

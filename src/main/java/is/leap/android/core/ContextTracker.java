/*
 * Builds assist contexts from a JSON object and answers questions about their type. fromJson
 * checks the required keys, then reads the id, name and type and the two identifier lists. It
 * parses the instruction and merges the assist's identifier into one of those lists, then clamps
 * the weight and parses the trigger, the tagged events and, optionally, the termination frequency.
 * Last, it reads the locale and unique id and calls the constructor, which hands the shared fields
 * to ProjectLeapContext. The type predicates compare type with fixed strings, and
 * isInstructionRunnable and isTriggerAllowed combine them with instruction or trigger state.
 */
package is.leap.android.core;

import is.leap.android.core.data.model.AssistInfo;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsing JSONObject to entity.
 */
public class ContextTracker extends ProjectLeapContext {

    public final String type;
    /**
     * Checked at the start of fromJson, before any getter runs, so a context lacking one of these
     * keys fails before the rest of the object is read.
     */
    public static final String[] REQUIRED_FIELDS = {"id", "name", "type"};
    public final String localeCode;
    public final SessionStats terminationFrequency;
    /**
     * Unlike the other fields here, instruction is not final, so it can be reassigned after
     * construction.
     */
    public Instruction instruction;

    public ContextTracker(int id, String name, String type, List<String> nativeIdentifier, List<String> webIdentifier, Instruction instruction, int weight, Trigger trigger, ActionEvents activityTriggers, SessionStats terminationFrequency, String localeCode, String uid, ProjectParam projectParam) {
        // The superclass receives a fixed false flag together with the weight, trigger and tagged
        // events; type, instruction, termination frequency and locale are kept only in this class.
        super(id, name, nativeIdentifier, webIdentifier, weight, activityTriggers, false, trigger, uid, projectParam);
        this.type = type;
        this.instruction = instruction;
        this.terminationFrequency = terminationFrequency;
        this.localeCode = localeCode;
    }

    /**
     * skipDiscoveryWithinFlows only decides whether terminationFrequency is parsed, while baseUrl
     * and projectDirectory are passed straight through to Instruction.fromJson.
     */
    public static ContextTracker fromJson(JSONObject contextObj, boolean skipDiscoveryWithinFlows, ProjectParam projectParam, String baseUrl, String projectDirectory) throws JSONException {

        // localeCode is also required, since it is read with getString below, though it is not in
        // REQUIRED_FIELDS.
        JsonUtils.checkMandatoryKeys(contextObj, REQUIRED_FIELDS);

        int contextId = contextObj.getInt("id");
        String contextName = contextObj.getString("name");
        String contextType = contextObj.getString("type");

        List<String> nativeIdentifiers = JsonUtils.getStringList(contextObj, "nativeIdentifiers", true);
        List<String> webIdentifiers = JsonUtils.getStringList(contextObj, "webIdentifiers", true);

        // A context with neither identifier list is rejected. A list from only one side is enough.
        if (nativeIdentifiers == null && webIdentifiers == null) {
            throw new JSONException("Invalid Assist Object. Must have a native_identifiers or web_identifiers");
        }
        // Project details attached to any errors logged while the instruction is parsed.
        HashMap<String, Object> logErrors = new HashMap<>();
        logErrors.put("string.element", "start");
        logErrors.put("string.project_name", projectParam.projectName);
        logErrors.put("string.project_id", projectParam.projectId);
        logErrors.put("int.deployment_version", projectParam.deploymentVersion);
        logErrors.put("string.deployment_id", projectParam.deploymentId);

        // The label passed to the instruction parser is built from the id, so id 42 gives "Assist:
        // 42"; a missing instruction key makes optJSONObject pass null.
        Instruction instruction = Instruction.fromJson(contextObj.optJSONObject("instruction"), "Assist: " + contextId, contextType, baseUrl, projectDirectory, projectParam.projectName, null, logErrors);
        if (instruction != null) {
            AssistInfo assistInfo = instruction.assistInfo;
            // The assist's own identifier is added to the matching web or native list, creating
            // the list if needed and skipping duplicates.
            if (assistInfo != null && StringUtils.isNotNullAndNotEmpty(assistInfo.identifier)) {
                // isWeb picks the target list, so a web identifier "x" is added to webIdentifiers
                // only if that list does not already hold "x".
                if (assistInfo.isWeb) {
                    if (webIdentifiers == null) {
                        webIdentifiers = new ArrayList<>();
                    }
                    if (!webIdentifiers.contains(assistInfo.identifier)) {
                        webIdentifiers.add(assistInfo.identifier);
                    }
                } else {
                    if (nativeIdentifiers == null) {
                        nativeIdentifiers = new ArrayList<>();
                    }
                    if (!nativeIdentifiers.contains(assistInfo.identifier)) {
                        nativeIdentifiers.add(assistInfo.identifier);
                    }
                }
            }
        }

        int weight = contextObj.optInt("weight", 1);
        // Weights of zero or below are clamped, so 0 or -3 become 1.
        if (weight <= 0) weight = 1;

        // Both keys are read with optJSONObject, so a missing or non-object value hands null to
        // the parser.
        Trigger trigger = Trigger.parse(contextObj.optJSONObject("trigger"));
        ActionEvents activityTriggers = ActionEvents.parse(contextObj.optJSONObject("tagged_events"));

        SessionStats terminationFrequency = null;
        // Termination frequency is only parsed when skipDiscoveryWithinFlows is false.
        if (!skipDiscoveryWithinFlows) {
            terminationFrequency = SessionStats.fromJson(contextObj.optJSONObject("terminationFrequency"));
        }

        String originLocaleCode = contextObj.getString("localeCode");
        // optString gives "" when uniqueID is missing.
        String uniqueId = contextObj.optString("uniqueID");

        return new ContextTracker(contextId, contextName, contextType, nativeIdentifiers, webIdentifiers, instruction, weight, trigger, activityTriggers, terminationFrequency, originLocaleCode, uniqueId, projectParam);
    }


    /**
     * A null or empty list logs msg followed by "[]". Otherwise each element is written by its
     * toString with a trailing comma, so msg "A" with two contexts gives
     * "A[Assist{ID-1,Type-NORMAL},Assist{ID-2,Type-SEQUENCE},]".
     */
    public static void logList(String msg, List<ContextTracker> contextTrackerList) {
        if (contextTrackerList == null || contextTrackerList.isEmpty()) {
            Logger.logContextManagerDebug(msg + "[]");
        } else {
            StringBuilder list = new StringBuilder(msg + "[");
            for (LeapContext contextTracker : contextTrackerList) {
                list.append(contextTracker).append(",");
            }
            list.append("]");
            Logger.logContextManagerDebug(list.toString());
        }
    }

    /**
     * The type checks are exact, case-sensitive string comparisons, so a null or lower-case type
     * matches none of them.
     */
    public boolean isSequence() {
        return "SEQUENCE".equals(type);
    }

    public boolean isManualSequence() {
        return "MANUAL_SEQUENCE".equals(type);
    }

    public boolean isNormal() {
        return "NORMAL".equals(type);
    }

    /**
     * Only sequence types with a runnable instruction qualify. NORMAL contexts never do.
     */
    public boolean isInstructionRunnable() {
        return (isSequence() || isManualSequence())
                && (instruction != null && instruction.isAutoDismiss());
    }

    /**
     * Returns false when no trigger was parsed; otherwise the answer comes from the trigger's own
     * isDelayOrInstant.
     */
    @Override
    public boolean isTriggerAllowed() {
        return trigger != null && trigger.isDelayOrInstant();
    }

    @Override
    public String toString() {
        // Only the id and type are shown, for example "Assist{ID-7,Type-SEQUENCE}", which keeps
        // logList lines short.
        return "Assist{ID-" + id
                + ",Type-" + type + "}";
    }

}

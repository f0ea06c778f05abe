/*
 * Represents one step of a flow, parsed from JSON: the identifiers that locate it on native or web
 * screens, its instruction, limits, tagged events, trigger and transition. fromJson checks the
 * required keys and builds the instruction with a data map of step and project attributes. It then
 * merges the instruction's assist identifier into the matching identifier list. StageManager uses
 * the type, isSuccess and the sequence checks to decide when a stage is finished.
 */
package is.leap.android.core;

import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Stage extends LeapContext {

    public static final String[] requiredFields = {"id", "name", "type"};

    /**
     * Compared against SEQUENCE and MANUAL_SEQUENCE by the sequence checks.
     */
    public final String type;

    public final Instruction instruction;
    public final boolean isSuccess;
    public final boolean optional;
    public final NextStepInfo transition;
    public final ProjectParam projectParam;
    public final AppFlowLimits frequency;
    /**
     * The flow this stage leads into, when it starts a sub-flow; null otherwise.
     */
    public Flow subFlow;

    public Stage(int id, String name, String type, AppFlowLimits frequency, List<String> nativeIdentifiers, List<String> webIdentifiers,
            Instruction instruction, boolean isSuccess, boolean optional, int weight, ActionEvents actionEvents,
            boolean isCheckpoint, Trigger trigger, NextStepInfo transition, String uniqueId, ProjectParam projectParam) {

        // The last LeapContext argument is always null for stages.
        super(id, name, nativeIdentifiers, webIdentifiers, weight, actionEvents, isCheckpoint, trigger, uniqueId, null);
        this.type = type;
        this.frequency = frequency;
        this.instruction = instruction;
        this.isSuccess = isSuccess;
        this.optional = optional;
        this.transition = transition;
        this.projectParam = projectParam;
    }

    public static Stage fromJson(JSONObject json, String baseUrl, String projectDirectory, ProjectParam projectParam) throws JSONException {
        JsonUtils.checkMandatoryKeys(json, requiredFields);

        int id = json.getInt("id");
        String name = json.getString("name");
        String type = json.getString("type");
        String uniqueID = json.optString("uniqueID");
        List<String> nativeIdentifiers = JsonUtils.getStringList(json, "nativeIdentifiers", true);
        List<String> webIdentifiers = JsonUtils.getStringList(json, "webIdentifiers", true);

        // At least one identifier list must be present; the assist identifier added below can only
        // extend a list and does not satisfy this check.
        if (nativeIdentifiers == null && webIdentifiers == null) {
            throw new JSONException("Invalid Stage Object. Must have a native_identifiers or web_identifiers");
        }

        // Each key carries a type prefix, string. or int., before the attribute name. projectParam
        // must be non-null because its fields are read here.
        HashMap<String, Object> data = new HashMap<>();
        data.put("string.element", "step");
        data.put("string.project_name", projectParam.projectName);
        data.put("string.project_id", projectParam.projectId);
        data.put("int.deployment_version", projectParam.deploymentVersion);
        data.put("string.deployment_id", projectParam.deploymentId);
        data.put("string.step_name", name);
        data.put("int.step_id", id);
        data.put("string.step_unique_id", uniqueID);

        Instruction instruction = Instruction.fromJson(json.optJSONObject("instruction"), "Stage: " + id, type, baseUrl, projectDirectory, projectParam.projectName, name, data);

        if (instruction != null && instruction.assistInfo != null) {
            String identifier = instruction.assistInfo.identifier;
            if (StringUtils.isNotNullAndNotEmpty(identifier)) {
                // The assist identifier joins the web or native list according to isWeb, creating
                // the list if absent and skipping duplicates, so identifier btn with
                // nativeIdentifiers [btn] leaves the list unchanged.
                if (instruction.assistInfo.isWeb) {
                    if (webIdentifiers == null) webIdentifiers = new ArrayList<>();
                    if (!webIdentifiers.contains(identifier)) webIdentifiers.add(identifier);
                } else {
                    if (nativeIdentifiers == null) nativeIdentifiers = new ArrayList<>();
                    if (!nativeIdentifiers.contains(identifier)) nativeIdentifiers.add(identifier);
                }
            }
        }

        boolean isSuccess = json.optBoolean("isSuccess");
        boolean optional = json.optBoolean("optional");
        int weight = json.optInt("weight", 1);
        // Weight is at least 1: a missing weight gives 1, and 0 or -3 also become 1.
        if (weight <= 0) weight = 1;
        AppFlowLimits frequency = AppFlowLimits.parse(json.optJSONObject("frequency"));
        ActionEvents taggedActionEvents = ActionEvents.parse(json.optJSONObject("tagged_events"));
        // Checkpoint defaults to false, and isSuccess and optional above also default to false
        // through optBoolean.
        boolean isCheckpoint = json.optBoolean("checkpoint", false);
        Trigger trigger = Trigger.parse(json.optJSONObject("trigger"));
        NextStepInfo transition = NextStepInfo.fromJson(json.optJSONObject("transition"));

        return new Stage(id, name, type, frequency, nativeIdentifiers, webIdentifiers, instruction, isSuccess, optional, weight, taggedActionEvents, isCheckpoint, trigger, transition, uniqueID, projectParam);
    }

    public boolean isSequence() {
        return "SEQUENCE".equals(type);
    }

    public boolean hasCompletableInstruction() {
        // True only for SEQUENCE or MANUAL_SEQUENCE stages whose instruction exists and
        // auto-dismisses.
        return (isSequence() || isManualSequence()) && instruction != null && instruction.isAutoDismiss();
    }

    public boolean isManualSequence() {
        return "MANUAL_SEQUENCE".equals(type);
    }

    @Override
    public String toString() {
        return "Stage: " + this.id;
    }
}

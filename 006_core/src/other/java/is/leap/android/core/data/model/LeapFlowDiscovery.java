/*
 * Models a flow discovery built from JSON. fromJson checks the id, name and triggerMode keys,
 * requires at least one identifier list and parses the instruction as a MANUAL_SEQUENCE. It then
 * adjusts the instruction and the icon flag based on the instruction type and the trigger.
 * Frequency limits are skipped when isDefault is set. The static hasNoFlow checks look up the
 * linked flow by flowId in LeapCoreCache, so their result depends on what that cache holds at call
 * time. The content file URI map is attached after construction through its setter.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.JsonUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LeapFlowDiscovery extends LeapContext {

    /**
     * These are the triggerMode values. isMultiFlow compares against the multi value, and any
     * other mode counts as not multi.
     */
    public static final String SINGLE_FLOW_TRIGGER = "SINGLE_FLOW_TRIGGER";
    public static final String MULTI_FLOW_TRIGGER = "MULTI_FLOW_TRIGGER";

    public final boolean autoStart;
    public final Integer flowId;
    public final FlowTerminationFrequency flowTerminationFrequency;
    public final String triggerMode;
    public Instruction instruction;
    public final boolean enableIcon;
    public final TriggerFrequency triggerFrequency;
    private final static String[] REQUIRED_KEYS = {"id", "name", "triggerMode"};
    public final List<String> localeCodes;
    public final boolean hideKeyboard;
    public final LanguageOption languageOption;
    /**
     * Null until setContentAUIFileUriMap supplies it.
     */
    private Map<String, String> contentAUIFileUriMap;

    public LeapFlowDiscovery(int id, String name, String triggerMode, List<String> nativeIdentifiers, List<String> webIdentifiers, boolean autoStart, Instruction instruction, FlowTerminationFrequency flowTerminationFrequency, boolean isWeb, Trigger trigger, Integer flowId, int weight, TaggedEvents taggedEvents, TriggerFrequency triggerFrequency, boolean enableIcon, List<String> localeCodes, boolean hideKeyboard, LanguageOption languageOption) {
        super(id, name, nativeIdentifiers, webIdentifiers, weight, isWeb, taggedEvents, false, trigger);
        this.triggerMode = triggerMode;
        this.autoStart = autoStart;
        this.instruction = instruction;
        this.flowTerminationFrequency = flowTerminationFrequency;
        this.flowId = flowId;
        this.triggerFrequency = triggerFrequency;
        this.enableIcon = enableIcon;
        this.localeCodes = localeCodes;
        this.hideKeyboard = hideKeyboard;
        this.languageOption = languageOption;
    }

    /**
     * When isDefault is set, both triggerFrequency and flowTerminationFrequency are skipped and
     * stay null.
     */
    public static LeapFlowDiscovery fromJson(JSONObject leapDiscoveryJson, boolean isDefault) throws JSONException {
        JsonUtils.validateRequiredKeys(leapDiscoveryJson, REQUIRED_KEYS);

        int id = leapDiscoveryJson.getInt("id");
        String name = leapDiscoveryJson.getString("name");
        String triggerMode = leapDiscoveryJson.getString("triggerMode");
        List<String> nativeIdentifiers = JsonUtils.getStringList(leapDiscoveryJson, "nativeIdentifiers", true);
        List<String> webIdentifiers = JsonUtils.getStringList(leapDiscoveryJson, "webIdentifiers", true);
        if (nativeIdentifiers == null && webIdentifiers == null)
            throw new JSONException("Invalid LeapFlowDiscovery Object. Must have native identifiers or web identifiers");

        boolean autoStart = leapDiscoveryJson.optBoolean("autoStart", false);
        boolean enableIcon = leapDiscoveryJson.optBoolean("enableIcon", false);

        JSONObject instructionJson = leapDiscoveryJson.optJSONObject("instruction");
        Instruction instruction = null;
        if (instructionJson != null) {
            // Every discovery instruction is parsed with the MANUAL_SEQUENCE type, whatever the
            // JSON type says.
            instruction = Instruction.fromJson(instructionJson, "MANUAL_SEQUENCE");
            // A PING assist forces the icon on, even when enableIcon is false in the JSON.
            if (instruction != null && instruction.assistInfo != null && "PING".equals(instruction.assistInfo.type)){
                enableIcon = true;
            }
        }

        TriggerFrequency triggerFrequency = !isDefault ? TriggerFrequency.fromJson(leapDiscoveryJson.optJSONObject("triggerFrequency")) : null;
        boolean isWeb = leapDiscoveryJson.optBoolean("isWeb", false);
        FlowTerminationFrequency flowTerminationFrequency = !isDefault ? FlowTerminationFrequency.fromJson(leapDiscoveryJson.optJSONObject("flowTerminationFrequency")) : null;
        // optInt returns 0 for a missing or non-numeric flowId, so a flowId parsed here is never
        // null. The -1 branch of getSingleFlowId applies only to objects built through the
        // constructor with a null flowId.
        Integer flowId = leapDiscoveryJson.optInt("flowId");
        Trigger trigger = Trigger.fromJson(leapDiscoveryJson.optJSONObject("trigger"));
        // A missing, zero or negative weight becomes 1.
        int weight = leapDiscoveryJson.optInt("weight", 1);
        if (weight <= 0)
            weight = 1;
        TaggedEvents taggedEvents = TaggedEvents.fromJson(leapDiscoveryJson.optJSONObject(TAGGED_EVENTS));
        List<String> localeCodes = JsonUtils.getStringList(leapDiscoveryJson, "localeCodes", true);

        // With an opt-in trigger, the anchor of the instruction's assist is set clickable. This
        // runs after the instruction is parsed, so it sets the flag to true whatever the
        // instruction JSON held.
        if(trigger != null && trigger.isOptIn() && instruction != null && instruction.assistInfo != null){
            instruction.assistInfo.anchorClickable = true;
        }

        boolean hideKeyboard = leapDiscoveryJson.optBoolean("hideKeyboard", false);
        LanguageOption languageOption = LanguageOption.fromJson(leapDiscoveryJson.optJSONObject("languageOption"));

        return new LeapFlowDiscovery(id, name, triggerMode, nativeIdentifiers, webIdentifiers, autoStart, instruction, flowTerminationFrequency, isWeb, trigger, flowId, weight, taggedEvents, triggerFrequency, enableIcon, localeCodes, hideKeyboard, languageOption);
    }

    /**
     * True when the cached flow for flowId is missing or has no web pages.
     */
    public static boolean hasNoFlowTemplates(LeapFlowDiscovery leapFlowDiscovery) {
        Flow flow = LeapCoreCache.getFlow(leapFlowDiscovery.flowId);
        return flow == null || flow.webPages == null || flow.webPages.isEmpty();
    }

    /**
     * Uses the same cache lookup but tests the flow's pages list.
     */
    public static boolean hasNoFlowOptions(LeapFlowDiscovery leapFlowDiscovery) {
        Flow flow = LeapCoreCache.getFlow(leapFlowDiscovery.flowId);
        return flow == null || flow.pages == null || flow.pages.isEmpty();
    }

    public int getSingleFlowId(){
        return flowId == null ? -1 : flowId;
    }

    @Override
    public boolean hasNativeIdentifiers() {
        return nativeIdentifiers != null && !nativeIdentifiers.isEmpty();
    }

    public boolean isMultiFlow() {
        return MULTI_FLOW_TRIGGER.equals(triggerMode);
    }

    /**
     * A discovery without an instruction is treated as invalid.
     */
    public boolean isValidDiscovery() {
        return instruction != null;
    }

    public String getTriggerFrequencyType(){
        return triggerFrequency == null ? null : triggerFrequency.type;
    }

    /**
     * Requires a trigger, unlike the base class, which accepts none.
     */
    @Override
    public boolean isTriggerAllowed() {
        return trigger != null && trigger.isDelayOrInstant();
    }

    public void setContentAUIFileUriMap(Map<String, String> contentAUIFileUriMap) {
        this.contentAUIFileUriMap = contentAUIFileUriMap;
    }

    public Map<String, String> getContentAUIFileUriMap() {
        return contentAUIFileUriMap;
    }
}

/*
 * Parses a flow-discovery JSON record into a LeapContext subtype that links a trigger and an
 * optional instruction to one or more flows. Some parsed values adjust others: a PING assist
 * forces the icon on, and a click trigger makes the anchor clickable. The empty-flow checks look
 * up the linked flow in LeapCoreCache by flowId, so they give meaningful answers only after that
 * cache holds the flow. The AUI content map is not part of parsing and is attached later through
 * its setter.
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
     * Only these keys are checked up front; everything else is optional or defaulted.
     */
    private static final String[] REQUIRED_KEYS = {
            Fields.ID,
            Fields.NAME,
            Fields.TRIGGER_MODE
    };

    public final String triggerMode;
    /**
     * Possible triggerMode values; only MULTI_FLOW_TRIGGER is compared against in this class.
     */
    public static final String MULTI_FLOW_TRIGGER = "MULTI_FLOW_TRIGGER";
    public static final String SINGLE_FLOW_TRIGGER = "SINGLE_FLOW_TRIGGER";

    public Instruction instruction;

    public final boolean autoStart;

    public final FlowTerminationFrequency flowTerminationFrequency;

    public final TriggerFrequency triggerFrequency;

    /**
     * When built by fromJson this is never null: optInt turns a missing key into 0.
     */
    public final Integer flowId;

    public final boolean enableIcon;
    public final List<String> localeCodes;
    public final boolean hideKeyboard;
    /**
     * Null until setContentAUIFileUriMap is called; the constructor does not set it.
     */
    private Map<String, String> contentAUIFileUriMap;

    public final LanguageOption languageOption;

    public LeapFlowDiscovery(int id, String name, String triggerMode,
                             List<String> nativeIdentifiers,List<String> webIdentifiers, boolean autoStart,
                             Instruction instruction, FlowTerminationFrequency flowTerminationFrequency,
                             boolean isWeb, LeapTrigger trigger, Integer flowId, int weight, TaggedEvents taggedEvents,
                             TriggerFrequency triggerFrequency, boolean enableIcon, List<String> localeCodes,
                             boolean hideKeyboard,LanguageOption languageOption) {
        super(id, name,nativeIdentifiers,webIdentifiers, weight, isWeb, taggedEvents, false, trigger);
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

    public static LeapFlowDiscovery fromJson(JSONObject obj) throws JSONException {

        JsonUtils.requireKeys(obj, REQUIRED_KEYS);

        int id = obj.getInt(Fields.ID);
        String name = obj.getString(Fields.NAME);
        String triggerMode = obj.getString(Fields.TRIGGER_MODE);

        List<String> nativeIdentifiers = JsonUtils.optStringList(obj, Fields.NATIVE_IDENTIFIERS, true);
        List<String> webIdentifiers = JsonUtils.optStringList(obj, Fields.WEB_IDENTIFIERS, true);

        // Same rule as for assists: both identifier lists null rejects the record.
        if (nativeIdentifiers == null && webIdentifiers == null) {
            throw new JSONException("Invalid LeapFlowDiscovery Object. Must have native identifiers or web identifiers");
        }

        boolean autoStart = obj.optBoolean(Fields.AUTO_START, false);

        boolean enableIcon = obj.optBoolean(Fields.ENABLE_ICON, false);

        Instruction instruction = null;
        JSONObject jsonInstructionObj = obj.optJSONObject(Fields.INSTRUCTION);
        // The instruction is parsed only when its JSON object exists, and always with the
        // MANUAL_SEQUENCE type, whatever the triggerMode.
        if (jsonInstructionObj != null) {
            instruction = Instruction.fromJson(jsonInstructionObj, "MANUAL_SEQUENCE");
            if (instruction != null && instruction.assistInfo != null) {
                AssistInfo assistInfo = instruction.assistInfo;
                // A PING assist turns the icon on even when enableIcon was false or absent in the
                // JSON.
                if ("PING".equals(assistInfo.type)) enableIcon = true;
            }
        }

        TriggerFrequency triggerFrequency = TriggerFrequency.fromJson(obj.optJSONObject(Fields.TRIGGER_FREQUENCY));

        boolean isWeb = obj.optBoolean(Fields.IS_WEB, false);

        FlowTerminationFrequency flowTerminationFrequency = FlowTerminationFrequency.fromJson(obj.optJSONObject(Fields.FLOW_TERMINATION_FREQUENCY));

        // optInt returns 0 for a missing or non-numeric flowId, and the value is boxed, so
        // getSingleFlowId returns -1 only for objects built directly with null.
        Integer flowId = obj.optInt(Fields.FLOW_ID);

        LeapTrigger trigger = LeapTrigger.fromJson(obj.optJSONObject(Fields.TRIGGER));
        int weight = obj.optInt(Fields.WEIGHT, 1);
        // Same clamp as for assists: weight 0 or below becomes 1.
        if(weight <= 0) weight = 1;

        TaggedEvents taggedEvents = TaggedEvents.fromJson(obj.optJSONObject(Fields.TAGGED_EVENTS));

        List<String> localeCodes = JsonUtils.optStringList(obj, Fields.LOCALE_CODES, true);

        // A click trigger marks the instruction's anchor as clickable; this must run after the
        // instruction is parsed, and it does nothing when there is no instruction or no
        // AssistInfo.
        boolean canAnchorClickable = trigger != null && trigger.isClickTrigger();
        if (canAnchorClickable) {
            if (instruction != null && instruction.assistInfo != null) {
                instruction.assistInfo.anchorClickable = true;
            }
        }
        boolean hideKeyboard =  obj.optBoolean(Fields.HIDE_KEYBOARD, false);

        LanguageOption languageOption = LanguageOption.fromJson(obj.optJSONObject(Fields.LANGUAGE_OPTION));

        return new LeapFlowDiscovery(id, name, triggerMode, nativeIdentifiers,webIdentifiers, autoStart,
                instruction, flowTerminationFrequency, isWeb, trigger, flowId, weight, taggedEvents, triggerFrequency,
                enableIcon, localeCodes, hideKeyboard,languageOption);
    }

    /**
     * -1 stands for no single flow id.
     */
    public int getSingleFlowId() {
        if (flowId == null) return -1;
        return flowId;
    }

    /**
     * Reports empty when the cache has no flow for this flowId, or when that flow has a null or
     * empty webSteps list; before the flows are cached, this always returns true.
     */
    public static boolean isWebFlowEmpty(LeapFlowDiscovery discovery) {
        Flow flow = LeapCoreCache.getFlowDiscoveryById(discovery.flowId);
        return flow == null || flow.webSteps == null || flow.webSteps.isEmpty();
    }

    /**
     * Mirror of isWebFlowEmpty, checked against nativeSteps.
     */
    public static boolean isNativeFlowEmpty(LeapFlowDiscovery discovery) {
        Flow flow = LeapCoreCache.getFlowDiscoveryById(discovery.flowId);
        return flow == null || flow.nativeSteps == null || flow.nativeSteps.isEmpty();
    }

    @Override
    public boolean hasNativeIdentifiers() {
        return this.nativeIdentifiers != null && !this.nativeIdentifiers.isEmpty();
    }

    @Override
    public boolean hasTrigger() {
        return this.trigger != null && this.trigger.isActive();
    }

    public boolean isMultiFlow() {
        return MULTI_FLOW_TRIGGER.equals(triggerMode);
    }

    /**
     * Invalid when the record had no instruction object or when Instruction.fromJson returned null
     * for it.
     */
    public boolean isValidDiscovery() {
        return instruction != null;
    }

    public String getTriggerFrequencyType() {
        // Null-safe: no trigger frequency gives a null type rather than an exception.
        if (this.triggerFrequency == null) return null;
        return this.triggerFrequency.type;
    }

    private static class Fields {
        private static final String ID = "id";
        private static final String NAME = "name";
        private static final String TRIGGER_MODE = "triggerMode";
        private static final String NATIVE_IDENTIFIERS = "nativeIdentifiers";
        private static final String WEB_IDENTIFIERS = "webIdentifiers";
        private static final String AUTO_START = "autoStart";
        private static final String INSTRUCTION = "instruction";
        private static final String FLOW_TERMINATION_FREQUENCY = "flowTerminationFrequency";
        private static final String FLOW_ID = "flowId";
        private static final String TRIGGER_FREQUENCY = "triggerFrequency";
        private static final String ENABLE_ICON = "enableIcon";
        private static final String LOCALE_CODES = "localeCodes";
        private static final String HIDE_KEYBOARD= "hideKeyboard";
        private static final String LANGUAGE_OPTION = "languageOption";
        private static final String IS_WEB = "isWeb";
        private static final String TRIGGER = "trigger";
        private static final String WEIGHT = "weight";
        private static final String TAGGED_EVENTS = "tagged_events";
    }

    public void setContentAUIFileUriMap(Map<String, String> contentAUIFileUriMap) {
        this.contentAUIFileUriMap = contentAUIFileUriMap;
    }

    public Map<String, String> getContentAUIFileUriMap() {
        return contentAUIFileUriMap;
    }
}

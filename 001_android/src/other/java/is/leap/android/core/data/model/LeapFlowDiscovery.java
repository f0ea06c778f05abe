/*
 * Holds one flow discovery parsed from JSON. build validates the required keys and requires at
 * least one identifier list. It then derives values and side effects: it may force the icon on,
 * may make the anchor clickable and clamps the weight. It passes identifiers, weight, tag event
 * and trigger to LeapContext, with the checkpoint flag always false. Preview configs skip both
 * frequency rules. After construction, callers may attach a content file URI map and a sub-flow
 * project detail; that detail drives the sub-flow getters and is cleared by resetFlowMenuData.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.util.JSONUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LeapFlowDiscovery extends LeapContext {

    public final String triggerMode;
    /**
     * Not final because build may set assistInfo.anchorClickable on the instruction after it is
     * parsed.
     */
    public Instruction instruction;
    public final FlowTerminationFrequency flowTerminationFrequency;
    public final Integer flowId;
    public final TriggerFrequency triggerFrequency;
    public final boolean autoStart;
    public final boolean enableIcon;
    public final List<String> localeCodes;
    public final boolean hideKeyboard;
    public final LanguageOption languageOption;
    /**
     * Set by neither the constructor nor build; it stays null until setAUIFileUriMap is called.
     */
    private Map<String, String> contentAUIFileUriMap;
    /**
     * Project ids of the connected projects, gathered into a HashSet so repeated ids collapse;
     * when build gets no connected projects the set is empty, not null.
     */
    public final Set<String> flowProjectIds;

    /**
     * triggerMode value that isFlowMenu compares against.
     */
    public static final String FLOW_MENU_TRIGGER = "FLOW_MENU_TRIGGER";

    /**
     * Keys checked by JSONUtil.containsKeys before any field is read.
     */
    private static final String[] MANDATORY_FIELDS = {"id", "name", "triggerMode"};

    public LeapFlowDiscovery(int id, String name, String triggerMode,
                             List<String> nativeIdentifiers, List<String> webIdentifiers,
                             boolean autoStart, Instruction instruction,
                             FlowTerminationFrequency flowTerminationFrequency, Trigger trigger,
                             Integer flowId, int weight, TagEvent tagEvent, TriggerFrequency triggerFrequency,
                             boolean enableIcon, List<String> localeCodes, boolean hideKeyboard, LanguageOption languageOption, Set<String> flowProjectIds,
                             String uniqueId) {
        // A flow discovery never acts as a checkpoint: false is passed for that flag. The trigger
        // is kept by the superclass, where isTriggerInstantOrDelay reads it.
        super(id, name, nativeIdentifiers, webIdentifiers, weight, tagEvent, false, trigger, uniqueId);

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
        this.flowProjectIds = flowProjectIds;
    }

    /**
     * isPreviewConfig leaves both frequency objects null, and connectedProjects supplies only the
     * project ids for flowProjectIds.
     */
    public static LeapFlowDiscovery build(JSONObject jsonObject, List<ConnectProjectDetail> connectedProjects, boolean isPreviewConfig) throws JSONException {

        JSONUtil.containsKeys(jsonObject, MANDATORY_FIELDS);
        int id = jsonObject.getInt("id");
        String name = jsonObject.getString("name");
        String triggerMode = jsonObject.getString("triggerMode");
        List<String> nativeIdentifiers = JSONUtil.getStringList(jsonObject, "nativeIdentifiers", true);
        List<String> webIdentifiers = JSONUtil.getStringList(jsonObject, "webIdentifiers", true);
        // Either list may be missing but not both; for example, an object with only webIdentifiers
        // passes.
        if (nativeIdentifiers == null && webIdentifiers == null) {
            throw new JSONException("Invalid LeapFlowDiscovery Object. Must have native identifiers or web identifiers");
        }
        boolean autoStart = jsonObject.optBoolean("autoStart", false);
        boolean enableIcon = jsonObject.optBoolean("enableIcon", false);

        Instruction discoveryInstruction = null;
        JSONObject discoveryInstructionObj = jsonObject.optJSONObject("instruction");
        if (discoveryInstructionObj != null) {
            // Built with "MANUAL_SEQUENCE" as the second argument; the null check below guards the
            // result.
            discoveryInstruction = Instruction.build(discoveryInstructionObj, "MANUAL_SEQUENCE");
            if (discoveryInstruction != null) {
                AssistInfo assistInfo = discoveryInstruction.assistInfo;
                if (assistInfo != null) {
                    // A PING assist forces enableIcon to true even when the JSON has "enableIcon":
                    // false.
                    if ("PING".equals(assistInfo.type)) {
                        enableIcon = true;
                    }
                }
            }
        }

        TriggerFrequency triggerFrequency = null;
        // Preview configs ignore triggerFrequency, so getTriggerFrequencyType returns null for
        // them.
        if (!isPreviewConfig) {
            JSONObject triggerFrequencyObj = jsonObject.optJSONObject("triggerFrequency");
            triggerFrequency = TriggerFrequency.build(triggerFrequencyObj);
        }

        FlowTerminationFrequency flowTerminationFrequency = null;
        if (!isPreviewConfig) {
            JSONObject flowTerminationFreqObj = jsonObject.optJSONObject("flowTerminationFrequency");
            flowTerminationFrequency = FlowTerminationFrequency.build(flowTerminationFreqObj);
        }

        // optInt returns 0 when "flowId" is absent, so build never yields a null flowId. A missing
        // key gives 0, not the -1 from getSingleFlowId.
        Integer flowId = jsonObject.optInt("flowId");
        Trigger trigger = Trigger.build(jsonObject.optJSONObject("trigger"));

        // Weights below 1 are clamped: 0 or -3 becomes 1, while 5 stays 5.
        int weight = jsonObject.optInt("weight", 1);
        if (weight <= 0) {
            weight = 1;
        }
        TagEvent taggedEvent = TagEvent.build(jsonObject.optJSONObject("tagged_events"));

        List<String> localeCodes = JSONUtil.getStringList(jsonObject, "localeCodes", true);

        // For click-to-opt-in triggers the assist anchor is made clickable; this needs both a
        // trigger and an instruction that has assistInfo.
        if (trigger != null && trigger.isEventClickToOptIn() && discoveryInstruction != null && discoveryInstruction.assistInfo != null) {
            discoveryInstruction.assistInfo.anchorClickable = true;
        }

        boolean hideKeyboard = jsonObject.optBoolean("hideKeyboard", false);
        LanguageOption languageOption = LanguageOption.build(jsonObject.optJSONObject("languageOption"));
        String uniqueID = jsonObject.optString("uniqueID");

        Set<String> flowProjectIds = new HashSet<>();
        if (connectedProjects != null && !connectedProjects.isEmpty()) {
            for (ConnectProjectDetail connProjDetail : connectedProjects) {
                flowProjectIds.add(connProjDetail.projectId);
            }
        }

        return new LeapFlowDiscovery(id, name, triggerMode,
                nativeIdentifiers, webIdentifiers,
                autoStart, discoveryInstruction,
                flowTerminationFrequency, trigger, flowId,
                weight, taggedEvent, triggerFrequency, enableIcon, localeCodes, hideKeyboard, languageOption, flowProjectIds, uniqueID);
    }

    /**
     * Returns -1 only when flowId is null, which build never produces; otherwise flowId is
     * unboxed.
     */
    public int getSingleFlowId() {
        if (flowId == null) {
            return -1;
        }
        return flowId;
    }

    @Override
    public boolean shouldCheckNativeIdentifiers() {
        return nativeIdentifiers != null && !nativeIdentifiers.isEmpty();
    }

    public boolean isFlowMenu() {
        return FLOW_MENU_TRIGGER.equals(triggerMode);
    }

    public String getTriggerFrequencyType() {
        if (triggerFrequency == null) {
            return null;
        }
        return triggerFrequency.type;
    }

    @Override
    public boolean isTriggerInstantOrDelay() {
        return trigger != null && trigger.isInstantOrDelay();
    }

    public void setAUIFileUriMap(Map<String, String> contentAUIFileUriMap) {
        this.contentAUIFileUriMap = contentAUIFileUriMap;
    }

    public Map<String, String> getContentAUIFileUriMap() {
        return contentAUIFileUriMap;
    }

    /**
     * Needs more than one locale code; a single code or a null list gives false.
     */
    public boolean isMultiLingual() {
        return localeCodes != null && localeCodes.size() > 1;
    }

    /**
     * Set through setSubFlowProjectDetail. While it is non-null, the flow counts as starting a
     * sub-flow without discovery, and the three sub-flow getters read from it.
     */
    private ConnectProjectDetail subFlowProjectDetail;

    public boolean isStartSubFlowWithoutDiscovery() {
        return subFlowProjectDetail != null;
    }

    public void setSubFlowProjectDetail(ConnectProjectDetail subFlowProjectDetail) {
        this.subFlowProjectDetail = subFlowProjectDetail;
    }

    public String getSubFlowProjectId() {
        if (subFlowProjectDetail == null) {
            return null;
        }
        return subFlowProjectDetail.projectId;
    }

    /**
     * Clears only the sub-flow detail; afterwards the sub-flow getters return null and
     * isStartSubFlowWithoutDiscovery returns false.
     */
    public void resetFlowMenuData() {
        this.subFlowProjectDetail = null;
    }

    public String getSubFlowProjectTitle() {
        if (subFlowProjectDetail == null) {
            return null;
        }
        return subFlowProjectDetail.flowTitle;
    }

    public String getSubFlowDeeplinkUrl() {
        if (subFlowProjectDetail == null) {
            return null;
        }
        return subFlowProjectDetail.deepLinkURL;
    }

}

/*
 * Builds and holds a flow discovery: a context that decides when and how a flow is offered, with
 * its instruction, trigger mode, frequency limits, locale codes and language option. fromJSON
 * validates the object, parses each nested part with its own parser and passes everything to the
 * constructor, which hands the shared fields to the parent with checkPoint set to false. After
 * construction only instruction and subFlowProject can change. subFlowProject is set through
 * setSubFlowProject and cleared by resetFlowMenuData, and the sub-flow getters return null while
 * it is unset.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.ActionEvents;
import is.leap.android.core.ConfigReference;
import is.leap.android.core.FrequencyConfig;
import is.leap.android.core.JsonUtils;
import is.leap.android.core.Logger;
import is.leap.android.core.ProjectLeapContext;
import is.leap.android.core.SessionLimits;
import is.leap.android.core.Trigger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class LeapFlowDiscovery representation of the flow discovery configuration object.
 * The target identifiers of this object can be native or web.
 */
public class LeapFlowDiscovery extends ProjectLeapContext {

    /**
     * The triggerMode value that marks this discovery as a flow menu; see isFlowMenu.
     */
    public static final String FLOW_MENU_TRIGGER = "FLOW_MENU_TRIGGER";

    /**
     * Keys that fromJSON checks before it reads any value.
     */
    public static final String[] REQUIRED_FIELDS = {
            "id",
            "name",
            "triggerMode"
    };

    public Instruction instruction;
    public final String triggerMode;
    public final Integer flowId;

    public final boolean autoStart;

    public final FrequencyConfig triggerFrequency;
    public final SessionLimits flowTerminationFrequency;

    public final boolean enableIcon;
    public final List<String> localeCodes;
    public final boolean hideKeyboard;
    public final LanguageOption languageOption;

    /**
     * Project ids taken from the config references. fromJSON always passes a set, which is empty
     * when there are no references.
     */
    public final Set<String> flowProjectIds;
    /**
     * Null unless a sub-flow has been chosen; isStartSubFlowWithoutDiscovery depends on it being
     * non-null.
     */
    public ConfigReference subFlowProject;
    public LeapFlowDiscovery(int id,
                              String name,
                              String triggerMode,
                              List<String> nativeIdentifiers,
                              List<String> webIdentifiers,
                              boolean autoStart,
                              Instruction instruction,
                              SessionLimits flowTerminationFrequency,
                              Trigger trigger,
                              Integer flowId,
                              int weight,
                              ActionEvents taggedEvents,
                              FrequencyConfig triggerFrequency,
                              boolean enableIcon,
                              List<String> localeCodes,
                              boolean hideKeyboard,
                              LanguageOption languageOption,
                              Set<String> flowProjectIds,
                              String uniqueID,
                              ProjectParam projectParam){

        // checkPoint is always false for a discovery.
        super(id,name,nativeIdentifiers,webIdentifiers,weight,taggedEvents,false, trigger,uniqueID,projectParam);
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

    public static LeapFlowDiscovery fromJSON(JSONObject obj,
                                             List<ConfigReference> configReferences,
                                             boolean isPreviewConfig,
                                             ProjectParam projParam,
                                             String showAUIBaseUrl,
                                             String projectFolderPath) throws JSONException {
        // A missing id, name or triggerMode fails here, before any other parsing.
        JsonUtils.checkMandatoryKeys(obj, REQUIRED_FIELDS);
        int id = obj.getInt("id");
        String name = obj.getString("name");
        String triggerMode = obj.getString("triggerMode");

        List<String> nativeIdentifiers = JsonUtils.getStringList(obj,"nativeIdentifiers",true);
        List<String> webIdentifiers = JsonUtils.getStringList(obj,"webIdentifiers",true);
        // At least one identifier list must come back non-null; an object with neither is rejected
        // with a JSONException.
        if(nativeIdentifiers == null && webIdentifiers == null) {
            throw new JSONException("Invalid LeapFlowDiscovery Object. Must have native identifiers or web identifiers");
        }

        boolean autoStart     = obj.optBoolean("autoStart", false);
        boolean enableIcon    = obj.optBoolean("enableIcon", false);

        JSONObject instructionObject = obj.optJSONObject("instruction");
        Instruction instruction = null;

        if(instructionObject != null) {

            // add params for AUI
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("string.element", "start");
            params.put("string.project_name", projParam.projectName);
            params.put("string.project_id", projParam.projectId);
            params.put("int.deployment_version", Integer.valueOf(projParam.deploymentVersion));
            params.put("string.deployment_id", projParam.deploymentId);

            // The label and the sequence mode are fixed strings, passed along with the base URL,
            // folder path and project name used to resolve the instruction's files.
            instruction = Instruction.fromJson(instructionObject, "FlowDiscovery: " + id,
                    "MANUAL_SEQUENCE", showAUIBaseUrl,
                    projectFolderPath, projParam.projectName,
                    null, params );
            if (instruction != null) {
                AssistInfo assistInfo = instruction.assistInfo;
                // A PING assist type turns the icon on even when enableIcon is false or absent in
                // the JSON.
                if(assistInfo != null && "PING".equals(assistInfo.type)) {
                    enableIcon = true;
                }
            }
        }

        FrequencyConfig triggerFrequency = null;
        SessionLimits flowTerminationFrequency = null;

        // Preview configs skip the trigger frequency and termination limits, leaving both null.
        if(!isPreviewConfig) {
            JSONObject freqObj = obj.optJSONObject("triggerFrequency");
            triggerFrequency = FrequencyConfig.parse(freqObj);

            JSONObject terminationFreq = obj.optJSONObject("flowTerminationFrequency");
            flowTerminationFrequency = SessionLimits.parseSessionLimits(terminationFreq);
        }

        // optInt returns 0 when flowId is missing or not a number, so a parsed discovery never has
        // a null flowId. The -1 in getSingleFlowId applies only to objects built directly with a
        // null flowId.
        Integer flowId = obj.optInt("flowId");

        JSONObject triggerObj = obj.optJSONObject("trigger");
        Trigger trigger = Trigger.parse(triggerObj);

        // Weight defaults to 1, and any value of zero or below is raised to 1; for example, -3
        // becomes 1.
        int weight = obj.optInt("weight",1);
        if(weight <= 0) {
            weight = 1;
        }

        JSONObject taggedEventsObject = obj.optJSONObject("tagged_events");
        ActionEvents taggedEvents = ActionEvents.parse(taggedEventsObject);

        List<String> localeCodes = JsonUtils.getStringList(obj,"localeCodes",true);

        // An opt-in trigger makes the instruction's anchor clickable, which needs both the
        // instruction and its assist info to be present.
        if(trigger != null && trigger.isOptIn() && instruction != null && instruction.assistInfo != null) {
            instruction.assistInfo.anchorClickable = true;
        }

        boolean hideKeyboard = obj.optBoolean("hideKeyboard", false);

        JSONObject langOptObj = obj.optJSONObject("languageOption");
        LanguageOption languageOption = LanguageOption.build(langOptObj, showAUIBaseUrl, projectFolderPath);
        // optString yields an empty string when uniqueID is absent.
        String uniqueID = obj.optString("uniqueID");

        // Holds the reference project ids with duplicates collapsed. It is empty, never null, when
        // there are no references.
        Set<String> projectIds = new HashSet<>();
        if(configReferences != null && !configReferences.isEmpty()) {
            for(ConfigReference reference : configReferences) {
                projectIds.add(reference.projectId);
            }
        }

        return new LeapFlowDiscovery(id, name, triggerMode, nativeIdentifiers,
                webIdentifiers, autoStart, instruction, flowTerminationFrequency,
                trigger, flowId, weight, taggedEvents, triggerFrequency, enableIcon,
                localeCodes, hideKeyboard, languageOption, projectIds, uniqueID, projParam);
    }

    /**
     * Writes one debug line, for example prefix[Discovery{ID-4,name-Home,Priority-2},], where each
     * entry ends with a comma. A null or empty list logs prefix[].
     */
    public static void logContexts(String prefix, List<LeapFlowDiscovery> contexts) {
        if(contexts == null || contexts.isEmpty()) {
            Logger.logContextManagerDebug(prefix + "[]");
            return;
        }
        StringBuilder sb =  new StringBuilder(prefix+"[");
        for(LeapContext context:contexts) {
            sb.append(context).append(",");
        }
        sb.append("]");
        Logger.logContextManagerDebug(sb.toString());
    }

    public int getSingleFlowId() {
        // -1 stands for no flow id.
        return (flowId == null) ? -1 : flowId;
    }

    /**
     * Check whether the LeapContext Object has native identifiers list or not
     * @return boolean flag, true for list has elements and false for list is empty
     */
    @Override
    public boolean hasNativeIdentifiers(){
        return (this.nativeIdentifiers != null) && !nativeIdentifiers.isEmpty();
    }


    public boolean isFlowMenu() {
        // Putting the constant first means a null triggerMode does not throw and simply counts as
        // not a menu.
        return FLOW_MENU_TRIGGER.equals(this.triggerMode);
    }


    public String getTriggerFrequencyType() {
        return (triggerFrequency == null) ? null : triggerFrequency.type;
    }

    @Override
    public boolean isTriggerAllowed() {
        // Unlike LeapContext, a discovery without a trigger is not allowed.
        return trigger != null && trigger.isDelayOrInstant();
    }


    public Map<String, String> getContentAUIFileUriMap() {
        // Null when there is no instruction or no assist info.
        if (instruction != null && instruction.assistInfo != null) {
            return instruction.assistInfo.contentFileUriMap;
        }
        return null;
    }

    public boolean isMultiLingual() {
        // Needs two or more locale codes; one code or none counts as a single language.
        return localeCodes != null && localeCodes.size() > 1;
    }

    public boolean isStartSubFlowWithoutDiscovery() {
        return subFlowProject != null;
    }

    public void setSubFlowProject(ConfigReference projectReference) {
        this.subFlowProject = projectReference;
    }

    public String getSubFlowProjectId() {
        return (subFlowProject == null) ? null : subFlowProject.projectId;
    }

    /**
     * Clearing the reference makes isStartSubFlowWithoutDiscovery false and makes the sub-flow
     * getters return null.
     */
    public void resetFlowMenuData() {
        this.subFlowProject = null;
    }

    public String getSubFlowProjectName() {
        return (subFlowProject == null) ? null : subFlowProject.flowTitle;
    }
    /**
     * The deeplink URL is read from the reference's deepLinkUrl field.
     */
    public String getSubFlowDeeplinkUrl() {
        return (subFlowProject == null) ? null : subFlowProject.deepLinkUrl;
    }

    @Override
    public String toString() {
        // The format that logContexts prints, for example Discovery{ID-4,name-Home,Priority-2}.
        return "Discovery{" +
                "ID-" + id +
                ",name-" + name +
                ",Priority-" + getPriority() +
                "}";
    }
}

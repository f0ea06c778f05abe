/*
 * Parses a project configuration JSON into ProjectInfo models, and also provides small helpers
 * that turn values into display strings. getProjectWithInfo walks "projectArray" and passes each
 * entry to parseConfig. parseConfig reads the required flags and the "projectParameters" and
 * "assist" objects, then hands trigger, frequency, locale, termination and start-screen parsing to
 * the helper functions before building ProjectData and ProjectInfo. Required keys are read with
 * get* calls, so a missing one throws JSONException up through getProjectWithInfo. Optional keys
 * use opt* calls and fall back to defaults or null.
 */
package `is`.leap.android.creator.data

import `is`.leap.android.creator.model.debug.UserProperty
import `is`.leap.android.creator.model.debug.coreConfig.ProjectData
import `is`.leap.android.creator.model.debug.coreConfig.ProjectInfo
import `is`.leap.android.creator.model.debug.coreConfig.ProjectParameters
import `is`.leap.android.creator.model.debug.coreConfig.StartScreenProps
import `is`.leap.android.creator.model.debug.coreConfig.TerminationFrequency
import `is`.leap.android.creator.model.debug.coreConfig.TriggerEvent
import `is`.leap.android.creator.model.debug.coreConfig.TriggerFrequency
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun getProjectWithInfo(userData: JSONObject?): ArrayList<ProjectInfo> {
    val projectInfoList = ArrayList<ProjectInfo>()
    // A null userData, or a missing or non-array "projectArray", returns the empty list instead of
    // throwing.
    val projectDataList: JSONArray = userData?.optJSONArray("projectArray") ?: return projectInfoList
    val size: Int = projectDataList.length()
    for(index in 0 until size){
        // No entry is skipped: one non-object element or one project missing a required key aborts
        // the whole parse.
        val projectDataJsonObject:JSONObject = projectDataList.getJSONObject(index)
        val parsedProjectInfo: ProjectInfo = parseConfig(projectDataJsonObject)
        projectInfoList.add(parsedProjectInfo)
    }

    return projectInfoList
}

private fun parseConfig(projectJsonData: JSONObject): ProjectInfo {
    // Both flags are required, and getBoolean throws if either is absent.
    val isAFlowMenu: Boolean = projectJsonData.getBoolean("isAFlowMenu")
    val isAFlow: Boolean = projectJsonData.getBoolean("isAFlow")
    // A project counts as an assist only when it is neither a flow menu nor a flow. This flag
    // chooses the termination key and decides whether start screen props are built.
    val isAssist: Boolean = !(isAFlowMenu || isAFlow)
    val projectParameters: ProjectParameters = projectParameters(projectJsonData)
    val connectedProjectSet: Set<String> = getConnectedProjectSet(projectJsonData)
    val id: String = projectJsonData.optString("id")
    val assistJsonObj: JSONObject = projectJsonData.getJSONObject("assist")
    val triggerEvent: TriggerEvent? = getTriggerEvent(assistJsonObj)
    val triggerFrequency: TriggerFrequency?  = getTriggerFrequency(assistJsonObj)
    val localeJSONArr: JSONArray? = assistJsonObj.optJSONArray("localeCodes")
    // A non-empty "localeCodes" array wins, so ["en","hi"] gives "en, hi". An absent or empty
    // array falls back to "localeCode", which becomes "" when that key is also missing.
    val localeValues: String = localeJSONArr?.let {
        if (it.length() > 0) buildCommaSeparatedString(it) else null
    } ?: assistJsonObj.optString("localeCode")
    val flowTerminationFrequency: TerminationFrequency? = getFlowTerminationFrequency(isAssist, assistJsonObj)
    // Only flows and flow menus get start screen props; assists always get null.
    val startScreenProps: StartScreenProps? = if(!isAssist) getStartScreenProps(id,assistJsonObj, projectJsonData, connectedProjectSet) else null

    val projectData: ProjectData = ProjectData(
        id = id,
        trigger = triggerEvent,
        triggerFrequency = triggerFrequency,
        flowTerminationFrequency = flowTerminationFrequency,
        startScreenProps = startScreenProps,
        locale = localeValues
    )

    val projectInfo = ProjectInfo(isAssist, projectParameters, projectData)

    return projectInfo
}

fun getTriggerFrequency(assistJsonObj: JSONObject): TriggerFrequency? {
    // A missing "triggerFrequency" object yields null, while a present object without "type"
    // yields type "".
    assistJsonObj.optJSONObject("triggerFrequency")?.let { triggerFrequencyJson ->
        return TriggerFrequency(
            type = triggerFrequencyJson.optString("type")
        )
    } ?: return null
}

fun getTriggerEvent(assistJsonObj: JSONObject): TriggerEvent? {
    // A missing "trigger" object yields null; a missing "delay" defaults to 0.
    assistJsonObj.optJSONObject("trigger")?.let { triggerJson ->
        return TriggerEvent(
            type = triggerJson.optString("type"),
            delay =  triggerJson.optLong("delay")
        )
    } ?: return null
}

fun getConnectedProjectSet(configJson: JSONObject): Set<String> {
    val projSetArr = configJson.optJSONArray("connectedProjects")
    val connectedProjectSet = mutableSetOf<String>()
    if (projSetArr != null && projSetArr.length() > 0) {
        for (index in 0 until projSetArr.length()) {
            val jsonObject: JSONObject = projSetArr.optJSONObject(index)
            val projectId = jsonObject.optString("projectId")
            // Entries with a missing or empty projectId are dropped, and the set keeps a repeated
            // id only once.
            if (!projectId.isNullOrEmpty()){
                connectedProjectSet.add(projectId)
            }
        }
    }

    return connectedProjectSet
}

fun buildCommaSeparatedString(jsonArray: JSONArray): String{
    val stringArray = mutableListOf<String>()
    for (i in 0 until jsonArray.length()) {
        val value = jsonArray.getString(i)
        stringArray.add(value)
    }
    // Joins with comma and space; an empty array gives "".
    return stringArray.joinToString(separator = ", ")
}

private fun getStartScreenProps(id :String,assistJson: JSONObject, projectJson: JSONObject, connectedProjectSet: Set<String>): StartScreenProps{
    var isDragDismissEnabled = false
    // Icon settings are read from the project root, while autoStart comes from the "assist" object
    // passed as assistJson.
    val isIconEnabled = projectJson.optBoolean("isIconEnabled")
    // Dismissal stays false unless an "iconSetting" object is present.
    projectJson.optJSONObject("iconSetting")?.let { iconSettingJson ->
        isDragDismissEnabled = iconSettingJson.optBoolean("dismissible")
    }
    // autoStart will have false value by default
    val autoStart: Boolean = assistJson.optBoolean("autoStart", false)
    return StartScreenProps(autoStart, isIconEnabled, isDragDismissEnabled, connectedProjectSet)
}

private fun projectParameters(dataObject: JSONObject): ProjectParameters {
    // Throws if "projectParameters" is missing.
    val projectParametersJsonObj = dataObject.getJSONObject("projectParameters")
    var priority = projectParametersJsonObj.optString("priority")
    // optString renders a JSON null as the text "null", so this check shows it as "NA"; a missing
    // priority stays "".
    if(priority == "null"){
        priority = "NA"
    }
    return ProjectParameters(
        deploymentType = projectParametersJsonObj.optString("deploymentType"),
        deploymentVersion = projectParametersJsonObj.optString("deploymentVersion"),
        deploymentId = projectParametersJsonObj.optString("deploymentId"),
        projectType = projectParametersJsonObj.optString("projectType"),
        deploymentName = projectParametersJsonObj.optString("deploymentName"),
        projectName = projectParametersJsonObj.optString("projectName"),
        projectId = projectParametersJsonObj.optString("projectId"),
        configId = projectParametersJsonObj.optString("configId"),
        priority = priority,
    )
}

private fun getFlowTerminationFrequency(isAssist: Boolean, assistJsonObj: JSONObject): TerminationFrequency? {
    // Assists read "terminationFrequency" and flows read "flowTerminationFrequency". A missing
    // object gives null, and missing counts inside it default to 0 and the flag to false.
    val terminationFrequencyJsonObject: JSONObject? = if(isAssist){
        assistJsonObj.optJSONObject("terminationFrequency")
    }else{
        assistJsonObj.optJSONObject("flowTerminationFrequency")
    }
    terminationFrequencyJsonObject?.let { terminationFrequencyJson ->
        return  TerminationFrequency(
            perSession = terminationFrequencyJson.optInt("perSession"),
            perApp = terminationFrequencyJson.optInt("perApp"),
            untilAllFlowsAreCompleted = terminationFrequencyJson.optBoolean("untilAllFlowsAreCompleted"),
            nSession = terminationFrequencyJson.optInt("nSession"),
            nDismissedByUser = terminationFrequencyJson.optInt("nDismissedByUser")
        )
    } ?: return null
}
/**
 * Convert [JSONObject] to a List of [UserProperty] Model
 * @param jsonObject data to be converted
 * */
@Throws(JSONException::class)
fun convertJSONObjectToUserProperties(jsonObject: JSONObject): List<UserProperty> {
    val userProperties = mutableListOf<UserProperty>()
    for (key in jsonObject.keys()) {
        // The type is the runtime class's simple name, so 5 gives "Integer" and "abc" gives
        // "String". The output follows the order that keys() iterates.
        jsonObject.opt(key)?.let { value ->
            val valueType: String = value::class.java.simpleName
            val userProperty = UserProperty(key = key,
                type =  valueType,
                value = value.toString())
            userProperties.add(userProperty)
        }
    }
    return userProperties
}

fun convertMillisToTime(millis: Long): String {
    // Integer division truncates, and each unit is the remainder of the next larger one. For
    // example, 90061000 ms gives 90061 s, 1501 min, 25 h and 1 d, which is "1d 1h 1m 1s".
    val seconds = millis / 1000
    val minutes = seconds / 60
    val hours = minutes / 60
    val days = hours / 24
    val remainingHours = hours % 24
    val remainingMinutes = minutes % 60
    val remainingSeconds = seconds % 60

    val stringBuilder = StringBuilder()

    if (days > 0) {
        stringBuilder.append("$days" + "d ")
    }
    // Any larger unit forces the smaller ones to print even when they are zero, so 3600000 ms
    // gives "1h 0m 0s".
    if (remainingHours > 0 || days > 0) {
        stringBuilder.append("$remainingHours" + "h ")
    }
    if (remainingMinutes > 0 || hours > 0 || days > 0) {
        stringBuilder.append("$remainingMinutes" + "m ")
    }
    // Seconds are always appended, so 0 ms gives "0s".
    stringBuilder.append("$remainingSeconds" + "s")

    return stringBuilder.toString()
}

/**
 * Used to get a String of boolean value i.e Yes or No
 * @param boolVal
 * */
fun getAffirmativeValueFromBoolean(boolVal:Boolean):String {
    return if (boolVal) "Yes" else "No"
}

fun getReadableBoolean(boolVal:Boolean?):String {
    // null maps to "NA" so that an unknown state reads differently from false.
    return if (boolVal == null) "NA" else if (boolVal) "Enabled" else "Disabled"
}

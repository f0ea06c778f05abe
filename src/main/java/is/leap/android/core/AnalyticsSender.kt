/*
 * Turns SDK lifecycle calls into analytics JSON events and routes them to queues. Flow, element,
 * survey, termination and SDK-disable calls, along with crash events, are all handled here. Every
 * track method except trackCrash first checks for a null projectParam. It then posts a private
 * helper to threadHandler, sometimes after deduplicating or filtering. Most helpers build the
 * event through EventFactory using the stored sessionId, then pass it to sendEvent, which
 * validates it and adds it to analyticsQueue unless preview mode or self-hosting is on. Several
 * helpers then call sendPendingEvents to post a flush of that queue, while flushCachedEvents sends
 * saved events from both queues through the analytics QueueExecutor. setSessionId must run before
 * events are posted, since helpers assert it is non-null, and helper errors go to crashListener
 * instead of being thrown.
 */
package `is`.leap.android.core

import `is`.leap.android.core.data.LeapCoreCache
import `is`.leap.android.core.data.model.ProjectParam
import `is`.leap.android.core.data.model.WebContentAction
import `is`.leap.android.core.networking.QueueExecutor
import `is`.leap.android.core.networking.http.WfxPriorityCallable
import org.json.JSONObject

/**
 * AnalyticsSender handles all analytics-related logic, including event building, validation,
 * queueing, and dispatching via AnalyticsQueue and SurveyEventQueue.
 *
 * All analytics event calls are internally routed through Threadhandler
 */
class AnalyticsSender(
    private val threadHandler: AppExecutors.ThreadHandler,
    private val crashListener: CrashHandler.CrashListener
) : AnalyticsSink {
    /**
     * Queue for regular analytics events. sendEvent adds to it, and flushAnalyticsQueue drains it.
     * trackCrash and sendLeapSdkDisable save into it through saveEventToPrefs, and
     * flushCachedEventsInQueue sends its saved events.
     */
    private val analyticsQueue                                                =  AnalyticsQueue()
    /**
     * Survey-only queue, fed by sendSurveyEvent and sent by flushCachedEventsInQueue after the
     * analytics queue. Regular events never go here.
     */
    private val surveyEventQueue                                              =  SurveyEventQueue()
    /**
     * Runs before the self-hosting check in sendEvent and sendSurveyEvent, so it sees events even
     * when they are not queued. It does not see them in preview mode, which returns first.
     */
    private val eventValidator                                                = EventValidator()
    /**
     * Set by setSessionId on the caller's thread and read inside posted helpers when they run. A
     * session change between a track call and its helper's run therefore stamps the newer id.
     * While the field is null, each helper that asserts it throws, and the event is dropped and
     * reported through handleException.
     */
    private var sessionId                                                     : String? = null
    /**
     * Dedup key shared by the three-argument trackFlowStart, trackElementSeen and
     * trackElementSeenDetailed, and cleared only by clearCurrentInstruction. It is read and
     * written on the calling thread, before anything is posted. Two key forms exist:
     * "<id>_<locale>" from trackFlowStart and trackElementSeenDetailed, and the raw id from
     * trackElementSeen. So "abc" and "abc_en" never match each other.
     */
    private var currentInstructionId                                          : String? = null

    /**
     * Sends a flow start at most once per instruction and locale. Example: id "abc" with locale
     * "en" builds key "abc_en"; the first call sends and stores it, and a repeat is skipped.
     * Locale "fr" then gives "abc_fr", which sends again. A null id always sends and leaves the
     * stored key unchanged. The instruction id is not forwarded, so the event carries no parent
     * project fields.
     */
    override fun trackFlowStart(
        projectParam: ProjectParam?,
        locale: String?,
        instructionId: String?
    ) {
        // With a null locale the template still yields a key, such as "abc_null", so a null locale
        // deduplicates like any other value.
        val uniqueInstructionId = instructionId?.let { "${it}_$locale" }

        // The == true comparison maps a null projectParam or a null or false flag to "flow_start".
        // The name chosen here only affects the skip log, since the delegated overload chooses it
        // again.
        val eventName = if (projectParam?.isProjectTypeFlowMenu == true)
            "flow_menu_start" else "flow_start"

        // The same null check repeats in the four-argument overload, but returning here also keeps
        // currentInstructionId untouched.
        if (shouldSkipEvent(eventName, projectParam)) return
        if (uniqueInstructionId == null || uniqueInstructionId != currentInstructionId) {
            // Unlike the element-seen methods, a null id does not overwrite the key. A null-id
            // start between two starts for "abc_en" therefore does not let the second one through.
            uniqueInstructionId?.let { currentInstructionId = it }
            trackFlowStart(projectParam, locale)
        }
    }

    /**
     * Shorthand with both parent fields null. No deduplication happens here, and
     * currentInstructionId is not touched.
     */
    override fun trackFlowStart(projectParam: ProjectParam?, locale: String?) {
        trackFlowStart(projectParam, locale, null, null)
    }

    /**
     * Chooses the event name, then posts sendFlowEvent. This overload never reads or updates the
     * dedup key, so direct callers send on every call.
     */
    override fun trackFlowStart(
        projectParam: ProjectParam?,
        locale: String?,
        parentProjectID: String?,
        parentProjectName: String?
    ) {
        val eventName = if (projectParam?.isProjectTypeFlowMenu == true)
            "flow_menu_start" else "flow_start"

        if (shouldSkipEvent(eventName, projectParam)) return
        
        // Only the null check runs on the caller's thread. Event building, the session lookup and
        // queueing all happen when the posted block runs.
        threadHandler.post {
            sendFlowEvent(eventName, projectParam, this, locale, parentProjectID, parentProjectName)
        }
    }

    /**
     * Same as the four-argument overload with both parent fields null.
     */
    override fun trackFlowOptIn(projectParam: ProjectParam?, locale: String?) {
        trackFlowOptIn(projectParam, locale, null, null)
    }

    /**
     * Posts a "flow_opt_in" event carrying the parent project fields. No flush follows.
     */
    override fun trackFlowOptIn(
        projectParam: ProjectParam?,
        locale: String?,
        parentProjectID: String?,
        parentProjectName: String?
    ) {
        if (shouldSkipEvent("flow_opt_in", projectParam)) return

        threadHandler.post {
            sendFlowOptIn(
                projectParam,
                this,
                locale,
                parentProjectID,
                parentProjectName
            )
        }
    }

    /**
     * Uses the same "flow_opt_in" event name as trackFlowOptIn, but fills the selected flow title
     * and project id instead of the parent fields.
     */
    override fun trackFlowOptInWithSelectedFlow(
        projectParam: ProjectParam?,
        locale: String?,
        flowTitle: String?,
        selectedProjectId: String?
    ) {
        if (shouldSkipEvent("flow_opt_in", projectParam)) return

        threadHandler.post {
            sendFlowOptInWithSelectedFlow(
                projectParam,
                this,
                locale,
                flowTitle,
                selectedProjectId
            )
        }
    }

    /**
     * Posts a "flow_stop" event with the slide and action details from webContentAction. Unlike
     * the start and opt-in events, its helper then flushes the in-memory queue.
     */
    override fun trackFlowStop(
        projectParam: ProjectParam?,
        locale: String?,
        pageName: String?,
        instructionName: String?,
        webContentAction: WebContentAction?
    ) {
        if (shouldSkipEvent("flow_stop", projectParam)) return

        threadHandler.post {
            sendFlowStop(
                projectParam,
                this,
                locale,
                pageName,
                instructionName,
                webContentAction
            )
        }
    }

    /**
     * Same "flow_stop" event without content-action fields. Its helper also flushes the queue
     * afterwards.
     */
    override fun trackFlowStopSimple(
        projectParam: ProjectParam?,
        locale: String?,
        pageName: String?,
        instructionName: String?
    ) {
        if (shouldSkipEvent("flow_stop", projectParam)) return

        threadHandler.post {
            sendFlowStopSimple(
                projectParam,
                this,
                locale,
                pageName,
                instructionName
            )
        }
    }

    /**
     * Posts a "flow_opt_out" event carrying only the locale. No flush follows.
     */
    override fun trackFlowOptOut(projectParam: ProjectParam?, locale: String?) {
        if (shouldSkipEvent("flow_opt_out", projectParam)) return

        threadHandler.post {
            sendFlowOptOut(
                projectParam,
                this,
                locale
            )
        }
    }

    /**
     * The posted helper takes these values in a different order than this signature: title, parent
     * id, selected id, version, then parent name. All are String?, so a swapped argument would
     * still compile. After queueing, the helper flushes pending events.
     */
    override fun trackFlowSuccess(
        parentProjectId: String?,
        parentProjectName: String?,
        parentDeploymentVersion: String?,
        projectParam: ProjectParam?,
        locale: String?,
        selectedFlowTitle: String?,
        selectedProjectId: String?
    ) {
        if (shouldSkipEvent("flow_success", projectParam)) return

        threadHandler.post {
            sendFlowSuccess(
                projectParam,
                this,
                locale,
                selectedFlowTitle,
                parentProjectId,
                selectedProjectId,
                parentDeploymentVersion,
                parentProjectName
            )
        }
    }

    /**
     * Posts "flow_disable". Its helper flushes the in-memory queue right after queueing the event.
     */
    override fun trackFlowDisable(projectParam: ProjectParam?, locale: String?) {
        if (shouldSkipEvent("flow_disable", projectParam)) return

        threadHandler.post {
            sendFlowDisable(
                projectParam,
                this,
                locale
            )
        }
    }

    /**
     * Deduplicates on the raw instruction id, without the locale. The event carries only the
     * locale and the element name.
     */
    override fun trackElementSeen(
        projectParam: ProjectParam?,
        locale: String?,
        instructionName: String?,
        instructionId: String?
    ) {
        if (shouldSkipEvent("element_seen", projectParam)) return

        val uniqueInstructionId = instructionId

        // A null id always passes, so calls without an instruction id are never deduplicated;
        // such a call sends and sets the key to null. A non-null id is sent only when it differs
        // from the current key.
        if (uniqueInstructionId == null || uniqueInstructionId != currentInstructionId) {
            currentInstructionId = uniqueInstructionId
            threadHandler.post {
                sendElementSeen(
                    projectParam,
                    this,
                    locale,
                    instructionName
                )
            }
        }
    }

    /**
     * Same deduplication as trackElementSeen but on a "<id>_<locale>" key, so the same element
     * seen again after a locale change is sent again. The event carries page, selection and parent
     * fields.
     */
    override fun trackElementSeenDetailed(
        parentProjectId: String?,
        parentProjectName: String?,
        parentDeploymentVersion: String?,
        projectParam: ProjectParam?,
        locale: String?,
        pageName: String?,
        instructionName: String?,
        instructionId: String?,
        selectedFlowTitle: String?,
        selectedProjectId: String?
    ) {
        if (shouldSkipEvent("element_seen", projectParam)) return

        val uniqueInstructionId = instructionId?.let { "${it}_$locale" }

        // Because trackFlowStart stores the same "<id>_<locale>" key, a flow start for "abc" in
        // "en" also suppresses a following detailed element_seen for "abc" in "en" until
        // clearCurrentInstruction runs. A null id always passes, as in trackElementSeen.
        if (uniqueInstructionId == null || uniqueInstructionId != currentInstructionId) {
            currentInstructionId = uniqueInstructionId
            threadHandler.post {
                sendElementSeenDetailed(
                    projectParam,
                    this,
                    locale,
                    pageName,
                    instructionName,
                    selectedFlowTitle,
                    selectedProjectId,
                    parentProjectId,
                    parentDeploymentVersion,
                    parentProjectName
                )
            }
        }
    }

    /**
     * Equal locales, including both null, send nothing. Any difference, such as "en" to null,
     * sends one "flow_language_change" event carrying both values.
     */
    override fun trackLanguageChange(
        projectParam: ProjectParam?,
        locale: String?,
        previousLocale: String?
    ) {
        if (shouldSkipEvent(
                "flow_language_change",
                projectParam
            )
        ) return

        if (locale != previousLocale) {
            threadHandler.post {
                sendFlowLanguageChange(
                    projectParam,
                    this,
                    locale,
                    previousLocale
                )
            }
        }
    }

    /**
     * Posts a detailed "element_action". The helper receives instructionName before pageName, with
     * locale after both, unlike this signature. All are String?, so keep the order in step when
     * editing.
     */
    override fun trackElementAction(
        parentProjectId: String?,
        parentProjectName: String?,
        parentDeploymentVersion: String?,
        projectParam: ProjectParam?,
        pageName: String?,
        instructionName: String?,
        locale: String?,
        selectedFlowTitle: String?,
        selectedProjectId: String?,
        actionEventType: String?
    ) {
        if (shouldSkipEvent("element_action", projectParam))
            return

        threadHandler.post {
            sendElementAction(
                projectParam,
                this,
                instructionName,
                pageName,
                locale,
                actionEventType,
                selectedFlowTitle,
                selectedProjectId,
                parentProjectId,
                parentDeploymentVersion,
                parentProjectName
            )
        }
    }

    /**
     * The action type and value come from webContentAction's pair rather than from a parameter.
     * When that action reports completed == true, the helper also flushes pending events.
     */
    override fun trackElementActionWithContent(
        parentProjectId: String?,
        parentProjectName: String?,
        parentDeploymentVersion: String?,
        projectParam: ProjectParam?,
        pageName: String?,
        instructionName: String?,
        locale: String?,
        selectedFlowTitle: String?,
        selectedProjectId: String?,
        webContentAction: WebContentAction?
    ) {
        if (shouldSkipEvent("element_action", projectParam))
            return

        threadHandler.post {
            sendElementActionWithContent(
                projectParam,
                this,
                instructionName,
                pageName,
                locale,
                selectedFlowTitle,
                selectedProjectId,
                parentProjectId,
                parentDeploymentVersion,
                parentProjectName,
                webContentAction
            )
        }
    }

    /**
     * Minimal "element_action" carrying only the locale and action type. It never flushes.
     */
    override fun trackElementActionEvent(
        projectParam: ProjectParam?,
        locale: String?,
        actionEventType: String?
    ) {
        if (shouldSkipEvent("element_action", projectParam))
            return

        threadHandler.post {
            sendElementActionSimple(
                projectParam,
                this,
                locale,
                actionEventType
            )
        }
    }

    /**
     * Content-driven "element_action" without page, element or parent fields. It flushes pending
     * events only when the content action is completed.
     */
    override fun trackElementActionFromContent(
        projectParam: ProjectParam?,
        locale: String?,
        webContentAction: WebContentAction?
    ) {
        if (shouldSkipEvent("element_action", projectParam))
            return

        threadHandler.post {
            sendElementActionFromContent(
                projectParam,
                this,
                locale,
                webContentAction
            )
        }
    }

    /**
     * Unlike the other track methods, this runs on the calling thread and checks neither
     * projectParam nor preview mode. It writes the event straight to saved storage instead of the
     * in-memory queue. A null exceptionData records nothing, and the sessionId argument is used
     * instead of the stored field.
     */
    override fun trackCrash(
        projectParam: ProjectParam?,
        exceptionData: String?,
        apiKey: String?,
        leapUID: String?,
        sessionId: String?,
        coreSdkVersion: String,
        deviceInfo: DeviceInfo?
    ) {
        // Checked before exceptionData, so with self-hosting on nothing is built or saved.
        if (LeapCoreCache.isSelfHosted) {
            Logger.log("onCrashEvent(): We don't send crash events when self-hosting is enabled, returning")
            return
        }

        exceptionData?.let {
            val event = CrashEventBuilder.buildCrashEvent(
                it,
                projectParam,
                sessionId,
                coreSdkVersion,
                deviceInfo
            )
            // Saved with saveEventToPrefs, so it skips sendEvent's validation and its removal of
            // isDeploymentTypeLink. It is sent by a later flushCachedEvents.
            analyticsQueue.saveEventToPrefs(event)
        }
    }

    /**
     * Uses the sessionId argument, not the stored field, so a survey can be sent before
     * setSessionId has run.
     */
    override fun trackSurveySubmit(
        surveyData: JSONObject,
        apiKey: String?,
        leapUID: String?,
        projectParam: ProjectParam?,
        sessionId: String?,
        locale: String?,
        assistName: String?
    ) {
        if (shouldSkipEvent("survey_submit", projectParam)) return

        threadHandler.post {
            // sendSurveySubmit takes the sender and the API key last, after the survey fields,
            // unlike the order of this signature.
            sendSurveySubmit(
                surveyData,
                projectParam,
                sessionId,
                leapUID,
                locale,
                assistName,
                this,
                apiKey
            )
        }
    }

    /**
     * The checks run in order: null projectParam, then preview mode, then self-hosting. Any of
     * them ends the call before anything is posted.
     */
    override fun trackLeapSdkDisable(
        projectParam: ProjectParam?,
        apiKey: String?,
        leapUID: String?
    ) {
        if (shouldSkipEvent("leap_sdk_disable", projectParam)) return

        // In preview mode this event is dropped before posting, whereas other events are posted
        // and then dropped inside sendEvent.
        if (LeapCoreCache.isPreviewModeON) return

        if (LeapCoreCache.isSelfHosted) {
            Logger.log("onLeapSdkDisable(): We don't send crash events when self-hosting is enabled, returning")
            return
        }
        threadHandler.post {
            sendLeapSdkDisable(
                projectParam,
                this,
                apiKey,
                leapUID
            )
        }
    }

    override fun terminateProject(
        projectParam: ProjectParam?,
        locale: String?,
        terminationRule: String?
    ) {
        if (shouldSkipEvent("project_termination", projectParam))
            return

        threadHandler.post {
            sendProjectTermination(
                projectParam,
                this,
                locale,
                terminationRule
            )
        }
    }

    /**
     * Posts a job that hands the sending to the analytics QueueExecutor, so the work moves from
     * threadHandler to that executor. callerMethodName labels the job and is also passed to both
     * queues' sendSavedEvents.
     */
    override fun flushCachedEvents(
        callerMethodName: String,
        apiKey: String?,
        leapUID: String?
    ) {
        if (LeapCoreCache.isSelfHosted) {
            Logger.log("flushCachedEvents(): We don't send analytics when self-hosting is enabled, returning")
            return
        }

        threadHandler.post {
            flushCachedEventsInQueue(
                callerMethodName,
                this,
                apiKey,
                leapUID
            )
        }
    }

    /**
     * Both checks run on the calling thread. When called from a posted helper, that is the handler
     * thread, right after sendEvent has added an event. An empty queue posts nothing.
     */
    override fun sendPendingEvents(apiKey: String?, leapUID: String?) {
        if (LeapCoreCache.isSelfHosted) {
            Logger.log("sendPendingEventsInRuntimeQueue(): We don't send analytics when self-hosting is enabled, returning")
            return
        }

        if (analyticsQueue.isQueueEmpty()) {
            Logger.log("sendPendingEventsInRuntimeQueue(): analytics queue empty, returning")
            return
        }

        // The flush runs in a later posted block, after the helper that triggered it has returned.
        threadHandler.post {
            flushAnalyticsQueue(
                this,
                apiKey,
                leapUID
            )
        }
    }

    /**
     * Lets the next flow start or element-seen call for the same instruction be sent again.
     */
    override fun clearCurrentInstruction() {
        currentInstructionId = null
    }

    /**
     * Must be called before events are posted. Helpers read this field when they run, not when
     * they were queued.
     */
    override fun setSessionId(sessionId: String) {
        this.sessionId = sessionId
    }

    ///Private Methods: Helper methods

    private fun sendFlowEvent(eventName: String, projectParam: ProjectParam?, analyticsSender: AnalyticsSender, locale: String?, parentProjectId: String?, parentProjectName: String?) {
        // Shared builder for "flow_start" and "flow_menu_start". The !! on projectParam cannot
        // fail after shouldSkipEvent, but sessionId!! throws when setSessionId has not run, and
        // the catch turns that into a crash report instead of an event. Every call passes this as
        // analyticsSender, so the fields read through it are this instance's own.
        try {
            val eventBuilder = EventFactory.createBuilder(
                eventName,
                projectParam!!,
                analyticsSender.sessionId!!
            )
                .setLocale(locale)
                .setParentProjectId(parentProjectId)
                .setParentProjectName(parentProjectName)

            // The event can still be dropped inside sendEvent by preview mode or self-hosting.
            analyticsSender.sendEvent(eventBuilder.build())

        } catch (e: Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Builds "flow_opt_in" with the parent project fields. No flush follows.
     */
    private fun sendFlowOptIn(projectParam: ProjectParam?, analyticsSender: AnalyticsSender, locale: String?, parentProjectId: String?, parentProjectName: String?) {
        try {
            val eventBuilder = EventFactory.createBuilder(
                "flow_opt_in",
                projectParam!!,
                analyticsSender.sessionId!!
            )
                .setLocale(locale)
                .setParentProjectId(parentProjectId)
                .setParentProjectName(parentProjectName)

            analyticsSender.sendEvent(eventBuilder.build())

        } catch (e: Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Same event name as sendFlowOptIn, but with the selected flow title and project id instead of
     * the parent fields.
     */
    private fun sendFlowOptInWithSelectedFlow(projectParam: ProjectParam?, analyticsSender: AnalyticsSender, locale: String?, flowTitle: String?, selectedProjectId: String?) {
        try {
            val eventBuilder = EventFactory.createBuilder(
                "flow_opt_in",
                projectParam!!,
                analyticsSender.sessionId!!
            )
                .setLocale(locale)
                .setSelectedFlow(flowTitle)
                .setSelectedProjectId(selectedProjectId)

            analyticsSender.sendEvent(eventBuilder.build())

        } catch (e: Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Carries only the locale. A null session id is reported through the catch like the other
     * helpers.
     */
    private fun sendFlowOptOut(projectParam: ProjectParam?, analyticsSender: AnalyticsSender, locale: String?) {
        try {
            val eventBuilder = EventFactory.createBuilder(
                "flow_opt_out",
                projectParam!!,
                analyticsSender.sessionId!!
            )
                .setLocale(locale)

            analyticsSender.sendEvent(eventBuilder.build())

        } catch (e: Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Queues "flow_success", then asks for a flush. The flush uses the API key from
     * LeapCoreInternal and the stored unique id, not values passed in.
     */
    private fun sendFlowSuccess(projectParam: ProjectParam?, analyticsSender: AnalyticsSender, locale: String?, selectedFlowTitle: String?, parentProjectId: String?, selectedProjectId: String?, parentDeploymentVersion: String?, parentProjectName: String?) {
        try {
            val eventBuilder = EventFactory.createBuilder(
                "flow_success",
                projectParam!!,
                analyticsSender.sessionId!!
            )
                .setLocale(locale)
                .setSelectedFlow(selectedFlowTitle)
                .setParentProjectId(parentProjectId)
                .setSelectedProjectId(selectedProjectId)
                .setParentDeploymentVersion(parentDeploymentVersion)
                .setParentProjectName(parentProjectName)

            analyticsSender.sendEvent(eventBuilder.build())

            Logger.log("onFlowSuccess(): Flushing pending events in queue")
            // sendPendingEvents posts a further block, so the flush runs after this helper. It
            // does nothing when self-hosted or when the queue is empty, as in preview mode, where
            // sendEvent queued nothing.
            analyticsSender.sendPendingEvents(
                LeapCoreInternal
                    .getInstance()
                    .getApiKey(), LeapCoreCache.leapUniqueId
            )

        } catch (e: Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * The element name here is the instructionName given to trackElementSeen.
     */
    private fun sendElementSeen(projectParam: ProjectParam?, analyticsSender: AnalyticsSender, locale: String?, elementName: String?) {
        try {
            val eventBuilder = EventFactory.createBuilder(
                "element_seen",
                projectParam!!,
                analyticsSender.sessionId!!
            )
                .setLocale(locale)
                .setElementName(elementName)

            analyticsSender.sendEvent(eventBuilder.build())

        } catch (e: Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Sets page, element, selection and parent fields in addition to the locale. The parent
     * version arrives under the name parentProjectDeploymentVersion.
     */
    private fun sendElementSeenDetailed(projectParam: ProjectParam?, analyticsSender: AnalyticsSender, locale: String?, pageName: String?, instructionName: String?, selectedFlowTitle: String?, selectedProjectId: String?, parentProjectId: String?, parentProjectDeploymentVersion: String?, parentProjectName: String?) {
        try {
            val eventBuilder = EventFactory.createBuilder(
                "element_seen",
                projectParam!!,
                analyticsSender.sessionId!!
            )
                .setLocale(locale)
                .setPageName(pageName)
                .setElementName(instructionName)
                .setSelectedFlow(selectedFlowTitle)
                .setSelectedProjectId(selectedProjectId)
                .setParentProjectId(parentProjectId)
                .setParentDeploymentVersion(parentProjectDeploymentVersion)
                .setParentProjectName(parentProjectName)

            analyticsSender.sendEvent(eventBuilder.build())

        } catch (e: Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Detailed action event. The positional order here is element, page, locale and action type,
     * followed by the selection and parent fields.
     */
    private fun sendElementAction(projectParam: ProjectParam?, analyticsSender: AnalyticsSender, elementName: String?, pageName: String?, locale: String?, actionEventType: String?, selectedFlowTitle: String?, selectedProjectId: String?, parentProjectId: String?, parentProjectDeploymentVersion: String?, parentProjectName: String?) {
        try {
            val eventBuilder = EventFactory.createBuilder(
                "element_action",
                projectParam!!,
                analyticsSender.sessionId!!
            )
                .setElementName(elementName)
                .setPageName(pageName)
                .setLocale(locale)
                .setActionEventType(actionEventType)
                .setSelectedFlow(selectedFlowTitle)
                .setSelectedProjectId(selectedProjectId)
                .setParentProjectId(parentProjectId)
                .setParentDeploymentVersion(parentProjectDeploymentVersion)
                .setParentProjectName(parentProjectName)

            analyticsSender.sendEvent(eventBuilder.build())

        } catch (e: Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Maps each WebContentAction field onto the event, passing null for all of them when the
     * action is null. The pair's first item becomes the event type and its second the event value.
     */
    private fun sendElementActionWithContent(projectParam: ProjectParam?, analyticsSender: AnalyticsSender, elementName: String?, pageName: String?, locale: String?, selectedFlowTitle: String?, selectedProjectId: String?, parentProjectId: String?, parentProjectDeploymentVersion: String?, parentProjectName: String?, webContentAction: WebContentAction?) {
        try {
            val eventBuilder = EventFactory.createBuilder(
                "element_action",
                projectParam!!,
                analyticsSender.sessionId!!
            )
                .setElementName(elementName)
                .setPageName(pageName)
                .setLocale(locale)
                .setSelectedFlow(selectedFlowTitle)
                .setSelectedProjectId(selectedProjectId)
                .setParentProjectId(parentProjectId)
                .setParentDeploymentVersion(parentProjectDeploymentVersion)
                .setParentProjectName(parentProjectName)
                .setActionEventType(webContentAction?.actionEventAndValuePair?.first)
                .setActionEventValue(webContentAction?.actionEventAndValuePair?.second)
                .setDirection(webContentAction?.direction)
                .setPreviousSlideId(webContentAction?.previousSlideId)
                .setSlideId(webContentAction?.slideId)
                .setSlideIndex(webContentAction?.slideIndex)
                .setPreviousSlideIndex(webContentAction?.previousSlideIndex)
                .setCompleted(webContentAction?.completed)

            analyticsSender.sendEvent(eventBuilder.build())
            // Flushing only on completed == true means a null action or a null flag triggers no
            // flush. Intermediate slide actions stay queued.
            if (webContentAction?.completed == true) {
                Logger.log("onElementAction(): Flushing pending events in queue, because completed is true")
                analyticsSender.sendPendingEvents(
                    LeapCoreInternal
                        .getInstance()
                        .getApiKey(), LeapCoreCache.leapUniqueId
                )
            }

        } catch (e: Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Carries only the locale and action type. No flush follows.
     */
    private fun sendElementActionSimple(projectParam: ProjectParam?, analyticsSender: AnalyticsSender, locale: String?, actionEventType: String?) {
        try {
            val eventBuilder = EventFactory.createBuilder(
                "element_action",
                projectParam!!,
                analyticsSender.sessionId!!
            )
                .setLocale(locale)
                .setActionEventType(actionEventType)

            analyticsSender.sendEvent(eventBuilder.build())

        } catch (e: Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Same content mapping as sendElementActionWithContent, without page, element or parent
     * fields.
     */
    private fun sendElementActionFromContent(projectParam: ProjectParam?, analyticsSender: AnalyticsSender, locale: String?, webContentAction: WebContentAction?) {
        try {
            val eventBuilder = EventFactory.createBuilder(
                "element_action",
                projectParam!!,
                analyticsSender.sessionId!!
            )
                .setLocale(locale)
                .setActionEventType(webContentAction?.actionEventAndValuePair?.first)
                .setActionEventValue(webContentAction?.actionEventAndValuePair?.second)
                .setDirection(webContentAction?.direction)
                .setPreviousSlideId(webContentAction?.previousSlideId)
                .setSlideId(webContentAction?.slideId)
                .setSlideIndex(webContentAction?.slideIndex)
                .setPreviousSlideIndex(webContentAction?.previousSlideIndex)
                .setCompleted(webContentAction?.completed)

            analyticsSender.sendEvent(eventBuilder.build())

            // Same completed == true rule for flushing as sendElementActionWithContent.
            if (webContentAction?.completed == true) {
                Logger.log("onElementAction(): Flushing pending events in queue, because completed is true")
                analyticsSender.sendPendingEvents(
                    LeapCoreInternal
                        .getInstance()
                        .getApiKey(), LeapCoreCache.leapUniqueId
                )
            }

        } catch (e: Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Queues "flow_disable", then always requests a flush with the globally read API key and
     * unique id.
     */
    private fun sendFlowDisable(projectParam: ProjectParam?, analyticsSender: AnalyticsSender, locale: String?) {
        try {
            val eventBuilder = EventFactory.createBuilder(
                "flow_disable",
                projectParam!!,
                analyticsSender.sessionId!!
            )
                .setLocale(locale)

            analyticsSender.sendEvent(eventBuilder.build())
            Logger.log("onFlowDisableEvent(): Flushing pending events in queue")
            analyticsSender.sendPendingEvents(
                LeapCoreInternal
                    .getInstance()
                    .getApiKey(), LeapCoreCache.leapUniqueId
            )

        } catch (e: Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Carries both locales. trackLanguageChange has already ensured that they differ.
     */
    private fun sendFlowLanguageChange(projectParam: ProjectParam?, analyticsSender: AnalyticsSender, locale: String?, previousLocale: String?) {
        try {
            val eventBuilder = EventFactory.createBuilder(
                "flow_language_change",
                projectParam!!,
                analyticsSender.sessionId!!
            )
                .setLocale(locale)
                .setPreviousLocale(previousLocale)

            analyticsSender.sendEvent(eventBuilder.build())

        } catch (e: Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Builds "flow_stop" with the content fields. It always flushes afterwards, even when
     * webContentAction is null.
     */
    private fun sendFlowStop(projectParam: ProjectParam?, analyticsSender: AnalyticsSender, locale: String?, pageName: String?, instructionName: String?, webContentAction: WebContentAction?) {
        try {
            val eventBuilder = EventFactory.createBuilder(
                "flow_stop",
                projectParam!!,
                analyticsSender.sessionId!!
            )
                .setLocale(locale)
                .setPageName(pageName)
                .setElementName(instructionName)
                .setActionEventType(webContentAction?.actionEventAndValuePair?.first)
                .setActionEventValue(webContentAction?.actionEventAndValuePair?.second)
                .setDirection(webContentAction?.direction)
                .setPreviousSlideId(webContentAction?.previousSlideId)
                .setSlideId(webContentAction?.slideId)
                .setSlideIndex(webContentAction?.slideIndex)
                .setPreviousSlideIndex(webContentAction?.previousSlideIndex)
                .setCompleted(webContentAction?.completed)

            analyticsSender.sendEvent(eventBuilder.build())

            Logger.log("onFlowStop(): Flushing pending events in queue")
            analyticsSender.sendPendingEvents(
                LeapCoreInternal
                    .getInstance()
                    .getApiKey(), LeapCoreCache.leapUniqueId
            )

        } catch (e: Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Builds "flow_stop" without content fields and always flushes afterwards.
     */
    private fun sendFlowStopSimple(projectParam: ProjectParam?, analyticsSender: AnalyticsSender, locale: String?, pageName: String?, instructionName: String?) {
        try {
            val eventBuilder = EventFactory.createBuilder(
                "flow_stop",
                projectParam!!,
                analyticsSender.sessionId!!
            )
                .setLocale(locale)
                .setPageName(pageName)
                .setElementName(instructionName)

            analyticsSender.sendEvent(eventBuilder.build())

            Logger.log("onFlowStop(): Flushing pending events in queue")
            analyticsSender.sendPendingEvents(
                LeapCoreInternal
                    .getInstance()
                    .getApiKey(), LeapCoreCache.leapUniqueId
            )

        } catch (e: Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Carries the termination rule string as given. It always flushes afterwards.
     */
    private fun sendProjectTermination(projectParam: ProjectParam?, analyticsSender: AnalyticsSender, locale: String?, terminationRule: String?) {
        try {
            val eventBuilder = EventFactory.createBuilder(
                "project_termination",
                projectParam!!,
                analyticsSender.sessionId!!
            )
                .setLocale(locale)
                .setTerminationRule(terminationRule)

            analyticsSender.sendEvent(eventBuilder.build())

            Logger.log("onProjectTerminated(): Flushing pending events in queue")
            analyticsSender.sendPendingEvents(
                LeapCoreInternal
                    .getInstance()
                    .getApiKey(), LeapCoreCache.leapUniqueId
            )

        } catch (e: Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Wraps the work in a WfxPriorityCallable at the analytics priority and submits it. The
     * priority is read once and passed both to the callable and to each sendSavedEvents call. The
     * analytics queue is sent first, then the survey queue.
     */
    private fun flushCachedEventsInQueue(methodName: String, analyticsSender: AnalyticsSender, sdkUserApiKey: String?, leapUID: String?) {
        val priority = QueueExecutor.getAnalyticsPriority()
        val analyticsApiQueueExecutor = QueueExecutor.getAnalyticsAPIQueueExecutorInstance()
        analyticsApiQueueExecutor.executeInQueue(
            object : WfxPriorityCallable(
                methodName,
                priority
            ) {
                // Both queues share one try block, so an exception from the analytics queue skips
                // the survey queue for this run. The exception is reported, not rethrown.
                override fun call(): Any {
                    try {
                        val analysisQueue = analyticsSender.analyticsQueue
                        analysisQueue.sendSavedEvents(
                            sdkUserApiKey,
                            leapUID,
                            methodName,
                            priority
                        )

                        val surveyQueue = analyticsSender.surveyEventQueue
                        surveyQueue.sendSavedEvents(
                            sdkUserApiKey,
                            leapUID,
                            methodName,
                            priority
                        )
                    } catch (e: java.lang.Exception) {
                        analyticsSender.handleException(e)
                    }
                    // call's return type is a non-null Any, so a value is returned even though the
                    // work is done by side effect.
                    return ""
                }
            }
        )
    }

    /**
     * Drains the in-memory queue with the keys captured when sendPendingEvents was called.
     */
    private fun flushAnalyticsQueue(analyticsSender: AnalyticsSender, sdkUserApiKey: String?, leapUID: String?) {
        try {
            val queue = analyticsSender.analyticsQueue
            queue.flushQueue(sdkUserApiKey, leapUID)
        } catch (e: java.lang.Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Handles SDK disable apart from the other events: the event is saved, the in-memory queue is
     * cleared, and a full saved-event flush is requested.
     */
    private fun sendLeapSdkDisable(
        projectParam: ProjectParam?,
        analyticsSender: AnalyticsSender,
        sdkUserApiKey: String?,
        leapUID: String?
    ) {
        try {
            // Uses sessionId!! like the other helpers, so a missing session stops the save, the
            // clear and the flush together.
            val eventBuilder = EventFactory.createBuilder(
                "leap_sdk_disable", projectParam!!,
                analyticsSender.sessionId!!
            )
            val leapSdkDisableEvent: JSONObject = eventBuilder.build()
            // Saved with saveEventToPrefs instead of sendEvent, so this event skips validation and the
            // removal of isDeploymentTypeLink.
            analyticsSender.analyticsQueue
                .saveEventToPrefs(leapSdkDisableEvent)
            Logger.log("onLeapSdkDisable(): Clearing analytics queue since the events are already added in prefs")
            // The save comes first, then the clear, then flushCachedEvents. flushCachedEvents
            // posts its work, so the sending of saved events runs after this helper returns.
            analyticsSender.analyticsQueue.clearQueue()

            Logger.log("onLeapSdkDisable(): Flushing all the events in prefs")
            // flushCachedEvents returns without posting when self-hosted, but trackLeapSdkDisable
            // has already returned in that case.
            analyticsSender.flushCachedEvents(
                "onLeapSdkDisable",
                sdkUserApiKey,
                leapUID
            )
        } catch (e: java.lang.Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Unlike the other helpers, this one neither reads the stored sessionId nor uses !!, so the
     * given projectParam and session id reach SurveyEventBuilder unchanged.
     */
    private fun sendSurveySubmit(
        surveyData: JSONObject,
        projectParam: ProjectParam?,
        sessionId: String?,
        leapUID: String?,
        locale: String?,
        assistName: String?,
        analyticsSender: AnalyticsSender,
        sdkUserApiKey: String?
    ) {
        try {
            val surveyBuilder =
                SurveyEventBuilder.createPayload(
                    surveyData,
                    projectParam,
                    sessionId,
                    leapUID
                )
                    .setLanguage(locale)
                    .setElementName(assistName)

            // One submission can yield several events, and the whole list goes to sendSurveyEvent
            // together.
            val surveyEvents: List<JSONObject> = surveyBuilder.buildEvents()
            analyticsSender.sendSurveyEvent(
                surveyEvents,
                projectParam,
                sdkUserApiKey,
                leapUID
            )

        } catch (e: java.lang.Exception) {
            analyticsSender.handleException(e)
        }
    }

    /**
     * Only a null projectParam causes a skip. The event name is used only in the log line.
     */
    private fun shouldSkipEvent(eventName: String, projectParam: ProjectParam?): Boolean {
        if (projectParam == null) {
            Logger.log("$eventName : projectParam null, so can't send analytics")
            return true
        }
        return false
    }

    /**
     * Validates the event and adds it to the analytics queue, unless preview mode or self-hosting is on.
     * @param event The event object to be sent
     */
    private fun sendEvent(event: JSONObject) {
        // Preview mode drops the event before validation, so neither the validator nor the queue
        // sees it.
        if (LeapCoreCache.isPreviewModeON) return

        // Validate.
        eventValidator.emitClientCallback(event)

        // We don't have to send the analytics, if the self-hosting is enabled.
        if (LeapCoreCache.isSelfHosted) {
            Logger.log("sendEvent(): We don't send analytics when self-hosting is enabled, returning")
            return
        }

        // Remove the extra parameter before queueing the event
        event.remove("isDeploymentTypeLink")

        // The API key is read from LeapCoreInternal here, not passed by the caller, so it reflects
        // its value when the posted block runs.
        analyticsQueue.addEvent(event, LeapCoreInternal.getInstance().getApiKey(), LeapCoreCache.leapUniqueId)
    }

    // Send to analytics queue of survey events
    private fun sendSurveyEvent(
        surveyEvents: List<JSONObject>,
        projectParam: ProjectParam?,
        sdkUserApiKey: String?,
        leapUID: String?
    ) {
        // Same preview, validate, self-hosted order as sendEvent, but the events go directly to
        // surveyEventQueue with the given keys.
        if (LeapCoreCache.isPreviewModeON) return

        // Validate.
        projectParam?.let {
            // Validation is skipped when projectParam is null. Along the trackSurveySubmit path it
            // never is, since shouldSkipEvent has already returned for null.
            eventValidator.sendSurveyEvents(surveyEvents, it)
        }

        // We don't have to send the analytics, if the self-hosting is enabled.
        if (LeapCoreCache.isSelfHosted) {
            Logger.log("sendSurveyEvent(): We don't send analytics when self-hosting is enabled, returning")
            return
        }

        // The whole list is handed over in one call, with "sendSurveyEvent" as the caller label.
        surveyEventQueue.sendEvents(
            surveyEvents, sdkUserApiKey, leapUID,
            "sendSurveyEvent"
        )
    }

    /**
     * Every catch in this class ends here. The exception is wrapped with a message saying it was
     * handled and passed to crashListener, so failures are reported and never rethrown to the
     * handler thread or the executor.
     */
    private fun handleException(e: Exception) {
        val crash = CrashHandler.formatCrash(
            e,
            "Caught exception gracefully. Not a crash"
        )
        crashListener.onCrash(crash)
    }
}

/*
 * Builds JSON event records: createBuilder returns an EventBuilder seeded with the event name,
 * session id and project and deployment fields from ProjectParam, callers chain setters for
 * optional fields, and build() turns the current state into a new JSONObject. Fixed fields are
 * captured once in the builder's init, while optional fields stay at null, -1 or false until set
 * and are then left out of the JSON. Most keys match field names, but locales and carousel fields
 * are renamed on output.
 */
package `is`.leap.android.core

import `is`.leap.android.core.data.model.ProjectParam
import `is`.leap.android.core.util.AppUtils
import `is`.leap.android.core.util.StringUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * createBuilder is its only function, and EventFactory keeps no state of its own.
 */
object EventFactory {

    fun createBuilder(
        eventName: String,
        projectParam: ProjectParam,
        sessionId: String
    ): EventBuilder {
        // Each call makes a fresh builder, so each gets its own event id and timestamp.
        return EventBuilder(eventName, projectParam, sessionId)
    }

    /**
     * Holds one event's data between construction and build(); nothing here resets it, so reusing
     * a builder carries every earlier setter value forward.
     */
    class EventBuilder(
        eventName: String,
        projectParam: ProjectParam,
        sessionId: String
    ) {
        /**
         * These four are fixed in init and always passed to putOpt, so a non-null value always
         * appears in the output.
         */
        private val eventName: String
        private val eventId: String
        private val sessionId: String
        private val timestamp: String

        /**
         * Written under the key "previousLanguage", and locale under "language", so JSON keys
         * differ from field names here.
         */
        private var previousLocale: String? = null
        private var locale: String? = null
        private var pageName: String? = null
        private var elementName: String? = null
        /**
         * Both action fields are written only when isPresent accepts them, unlike pageName and
         * elementName, which only skip null.
         */
        private var actionEventType: String? = null
        private var actionEventValue: String? = null
        private var terminationRule: String? = null
        /**
         * selectedFlow and selectedProjectId go through put rather than putOpt in build(), but a
         * null still leaves each key out.
         */
        private var selectedFlow: String? = null
        private var selectedProjectId: String? = null
        private var parentProjectName: String? = null
        private var parentProjectId: String? = null
        private var parentDeploymentVersion: String? = null
        /**
         * The direction, slide id and slide index fields are written with a "carousel" prefix, for
         * example direction as "carouselDirection".
         */
        private var direction: String? = null
        private var previousSlideId: String? = null
        private var slideId: String? = null
        /**
         * -1 marks an unset index; build() leaves out both -1 and null.
         */
        private var slideIndex: Int? = -1
        /**
         * Uses the same -1 and null rule as slideIndex, checked separately in build().
         */
        private var previousSlideIndex: Int? = -1
        /**
         * Only true is written; false and null both leave the key out.
         */
        private var completed: Boolean? = false
        /**
         * The project and deployment fields are read from projectParam only in init, so the
         * builder keeps the values it saw at creation.
         */
        private val projectName: String
        private val projectId: String
        private val deploymentId: String
        private val deploymentVersion: String
        private val deploymentName: String
        private val isLinkDeployment: Boolean
        private val sdkVersionCode: Int

        init {
            this.eventName = eventName
            // The id and timestamp are fixed when the builder is created, not when build() runs,
            // so calling build() twice repeats them.
            eventId = StringUtils.getRandomUUID()
            this.sessionId = sessionId
            timestamp =
                AppUtils.formatUtcDate(null)
            projectName = projectParam.projectName
            projectId = projectParam.projectId
            deploymentId = projectParam.deploymentId
            deploymentVersion = projectParam.deploymentVersion
            deploymentName = projectParam.deploymentName
            isLinkDeployment = projectParam.isLinkDeployment
            // A constant set here rather than taken from projectParam, so every event carries the
            // same sdkVersionCode.
            sdkVersionCode = 22
        }

        /**
         * Every setter stores its argument and returns this for chaining; passing null clears a
         * value set earlier.
         */
        fun setPreviousLocale(previousLocale: String?): EventBuilder {
            this.previousLocale = previousLocale
            return this
        }

        fun setLocale(locale: String?): EventBuilder {
            this.locale = locale
            return this
        }

        fun setPageName(pageName: String?): EventBuilder {
            this.pageName = pageName
            return this
        }

        fun setElementName(elementName: String?): EventBuilder {
            this.elementName = elementName
            return this
        }

        fun setActionEventType(actionEventType: String?): EventBuilder {
            this.actionEventType = actionEventType
            return this
        }

        fun setActionEventValue(actionEventValue: String?): EventBuilder {
            this.actionEventValue = actionEventValue
            return this
        }

        fun setTerminationRule(terminationRule: String?): EventBuilder {
            this.terminationRule = terminationRule
            return this
        }

        fun setSelectedFlow(selectedFlow: String?): EventBuilder {
            this.selectedFlow = selectedFlow
            return this
        }

        fun setSelectedProjectId(selectedProjectId: String?): EventBuilder {
            this.selectedProjectId = selectedProjectId
            return this
        }

        fun setParentProjectName(parentProjectName: String?): EventBuilder {
            this.parentProjectName = parentProjectName
            return this
        }

        fun setParentProjectId(parentProjectId: String?): EventBuilder {
            this.parentProjectId = parentProjectId
            return this
        }

        fun setParentDeploymentVersion(parentDeploymentVersion: String?): EventBuilder {
            this.parentDeploymentVersion = parentDeploymentVersion
            return this
        }

        fun setDirection(direction: String?): EventBuilder {
            this.direction = direction
            return this
        }

        fun setPreviousSlideId(previousSlideId: String?): EventBuilder {
            this.previousSlideId = previousSlideId
            return this
        }

        fun setSlideId(slideId: String?): EventBuilder {
            this.slideId = slideId
            return this
        }

        /**
         * Passing null or -1 both make build() leave carouselSlideIndex out, while 0 is written as
         * 0.
         */
        fun setSlideIndex(slideIndex: Int?): EventBuilder {
            this.slideIndex = slideIndex
            return this
        }

        fun setPreviousSlideIndex(previousSlideIndex: Int?): EventBuilder {
            this.previousSlideIndex = previousSlideIndex
            return this
        }

        /**
         * Only setCompleted(true) adds carouselCompleted; the key is never written as false.
         */
        fun setCompleted(completed: Boolean?): EventBuilder {
            this.completed = completed
            return this
        }

        /**
         * Returns a new object on each call; builder state is kept, so later setters affect later
         * builds.
         */
        fun build(): JSONObject {
            // A fresh object each time, so changing a returned JSONObject does not affect the
            // builder or other builds.
            val json = JSONObject()
            // A JSONException stops filling, and the fields written so far are still returned.
            try {
                // putOpt skips null values, so unset optional fields are left out rather than
                // written as JSON null.
                json.putOpt("id", eventId)
                json.putOpt("sessionId", sessionId)
                json.putOpt("timestamp", timestamp)
                json.putOpt("eventName", eventName)
                // putOpt skips only null, so an empty projectName or other empty string is still
                // written as "".
                json.putOpt("projectName", projectName)
                json.putOpt("projectId", projectId)
                json.putOpt("deploymentId", deploymentId)
                json.putOpt("deploymentVersion", deploymentVersion)
                json.putOpt("previousLanguage", previousLocale)
                json.putOpt("language", locale)
                json.putOpt("pageName", pageName)
                json.putOpt("elementName", elementName)
                json.putOpt("deploymentName", deploymentName)
                json.putOpt("terminationRule", terminationRule)
                // Always written, even when false, because a Kotlin Boolean here is never null.
                json.put(
                    "isDeploymentTypeLink",
                    isLinkDeployment
                )
                // put with a null value removes the key, so a null selectedFlow or
                // selectedProjectId is absent rather than JSON null.
                json.put("selectedFlow", selectedFlow)
                json.put("selectedProjectId", selectedProjectId)
                // The parent fields skip only null; an empty string or the text "null" is written
                // as given, unlike the isPresent-gated fields below.
                json.putOpt("parentProjectId", parentProjectId)
                json.putOpt(
                    "parentDeploymentVersion",
                    parentDeploymentVersion
                )
                json.putOpt("parentProjectName", parentProjectName)

                // isPresent also rejects the literal text "null", so setActionEventType("null")
                // leaves the key out.
                if (isPresent(actionEventType)) {
                    json.putOpt(
                        "actionEventType",
                        actionEventType
                    )
                }
                // Presence is tested before trimming, so a whitespace-only value passes and is
                // written as an empty string; for example, "  " becomes "".
                if (isPresent(actionEventValue)) {
                    json.putOpt(
                        "actionEventValue",
                        actionEventValue?.trim()
                    )
                }
                // For example, setDirection("") or setDirection("null") leaves out
                // carouselDirection.
                if (isPresent(direction)) {
                    json.putOpt("carouselDirection", direction)
                }
                if (isPresent(previousSlideId)) {
                    json.putOpt("carouselPreviousSlideId", previousSlideId)
                }
                if (isPresent(slideId)) {
                    json.putOpt("carouselSlideId", slideId)
                }
                // slideIndex 2 writes carouselSlideIndex 2; the default -1 writes nothing.
                if (slideIndex != null && slideIndex != -1) {
                    json.putOpt("carouselSlideIndex", slideIndex)
                }
                if (previousSlideIndex != null && previousSlideIndex != -1) {
                    json.putOpt(
                        "carouselPreviousSlideIndex",
                        previousSlideIndex
                    )
                }
                // The == true comparison is needed because completed is nullable, and it treats
                // null like false.
                if (completed == true) {
                    json.putOpt("carouselCompleted", true)
                }
                // Written last, so it is the first key lost if an earlier put throws.
                json.putOpt("sdkVersionCode", sdkVersionCode)
            } catch (e: JSONException) {
                // Ignore
            }
            // The object is returned whether or not filling finished.
            return json
        }

        /**
         * Examples: null, "" and "null" return false; " " and "x" return true.
         */
        private fun isPresent(string: String?): Boolean {
            // Treats null, empty and the literal text "null" all as absent.
            return !string.isNullOrEmpty() && "null" != string
        }
    }
}

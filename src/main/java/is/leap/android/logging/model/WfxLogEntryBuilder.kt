/*
 * Collects a log entry's optional fields through chained setters, each of which returns the same
 * builder, and then `build` creates an entry using the fixed session, type and sdk.
 */
package `is`.leap.android.logging.model

class WfxLogEntryBuilder(private val sessionId: String, private val type: String, private val sdk: String) {
    private var subType: String? = null
    private var title: String? = null
    private var subTitle: String? = null
    private var message: String? = null
    private var extras: String? = null

    fun setSubType(subType: String?): WfxLogEntryBuilder {
        this.subType = subType
        return this
    }

    fun setTitle(title: String?): WfxLogEntryBuilder {
        this.title = title
        return this
    }

    fun setSubTitle(subTitle: String?): WfxLogEntryBuilder {
        this.subTitle = subTitle
        return this
    }

    fun setMessage(message: String?): WfxLogEntryBuilder {
        this.message = message
        return this
    }

    fun setExtras(extras: String?): WfxLogEntryBuilder {
        this.extras = extras
        return this
    }

    /**
     * Each call creates a new entry with its own random id and current timestamp, so building
     * twice gives two distinct entries with the same fields.
     */
    fun build(): WfxLogEntry {
        return WfxLogEntry(sessionId = sessionId, type = type, subType = subType, sdk = sdk, title = title, subTitle = subTitle, message = message, extras = extras)
    }
}

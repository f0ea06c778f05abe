/*
 * Builds the developer-mode settings screen, where each setting is read from LeapCreatorCache,
 * LeapCreatorSharedPref or LeapCreatorInternal, shown, and wired to an editor. onCreate binds the
 * views and calls one handle method per setting. Each handle method seeds its view and then
 * attaches a listener. Tapping a text setting opens the shared edit dialog, whose DialogMode sends
 * Save to one onSave handler; that handler validates the input, updates the view, stores or
 * broadcasts the value, and shows a toast. The custom property rows live in propertyList, which
 * the list adapter shares, so every change to the list is followed by notifyDataSetChanged.
 */
package `is`.leap.android.creator.ui.debug.developer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.R
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.data.LeapCreatorSharedPref
import `is`.leap.android.creator.model.debug.UserProperty
import `is`.leap.android.creator.ui.debug.logging.LiveLoggingActivity
import `is`.leap.android.creator.utils.BroadcastUtils

class DeveloperModeActivity : Activity() {
    /**
     * These lateinit views are assigned inside onCreate or the handle methods, so any use before
     * that assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var switchEnableUi: Switch
    private lateinit var layoutDevOptions: LinearLayout
    private lateinit var textApiKey: TextView
    private lateinit var textBaseUrl: TextView
    private lateinit var textJsUrl: TextView
    private lateinit var textAppLocale: TextView
    private lateinit var textEmbedProject: TextView
    private lateinit var switchEnableDynamicJs: Switch
    private lateinit var switchEnableLogs: Switch
    private lateinit var listAdapter: CustomPropEditListAdapter
    /**
     * The adapter holds this same list instance, so onCreate clears and refills it instead of
     * replacing it.
     */
    private val propertyList = ArrayList<UserProperty>()

    /**
     * The switch is set before its listener is attached, so seeding the checked state does not
     * toggle developer mode or close the screen.
     */
    private fun handleEnableUiSwitch() {
        val isUiEnabled = LeapCreatorCache.isDeveloperModeEnabled
        handleDevOptionsVisibility(isUiEnabled)
        switchEnableUi.isChecked = isUiEnabled
        switchEnableUi.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) LeapCreatorCache.enableDeveloperMode()
            else LeapCreatorCache.disableDeveloperMode()
            handleDevOptionsVisibility(isChecked)

            // Switching developer mode off closes the screen right after the cache has been
            // updated.
            if (!isChecked) {
                finish()
            }
        }
    }

    // Dims the developer options and disables clicks on them while developer mode is off
    private fun handleDevOptionsVisibility(isEnabled: Boolean) {
        if (isEnabled) {
            layoutDevOptions.apply {
                isClickable = true
                alpha = 1f
            }
            toggleClicksRecursively(layoutDevOptions, true)
        } else {
            layoutDevOptions.apply {
                isClickable = false
                alpha = 0.3f
            }
            toggleClicksRecursively(layoutDevOptions, false)
        }
    }

    /**
     * Walks the tree depth-first and sets isClickable on the view and on every descendant, so
     * nested controls follow the enabled state as well as the container.
     */
    private fun toggleClicksRecursively(view: View, clickable: Boolean) {
        view.isClickable = clickable
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val childView = view.getChildAt(i)
                toggleClicksRecursively(childView, clickable)
                if (childView is Button) {
                    childView.isClickable = clickable
                }
            }
        }
    }

    /**
     * The value is written both to the in-memory cache and to shared preferences. The toast asks
     * for a restart after each toggle.
     */
    private fun handleDynamicJs() {
        val isDynamicJsEnabled = LeapCreatorCache.isDynamicJSEnabled
        switchEnableDynamicJs.apply {
            isChecked = isDynamicJsEnabled
            setOnCheckedChangeListener { buttonView, isChecked ->
                LeapCreatorCache.isDynamicJSEnabled = isChecked
                LeapCreatorSharedPref.getInstance()?.isDynamicJSEnabled = isChecked
                LeapCreatorInternal.getInstance().showToastMessage("Please restart the app.")
            }
        }
    }

    private fun handleEnableLogs() {
        val wantLogs = LeapCreatorCache.enableConsoleLogs
        switchEnableLogs.apply {
            isChecked = wantLogs
            // The cached value seeds the switch next time and drives the creator's own logging.
            setOnCheckedChangeListener { buttonView, isChecked ->
                LeapCreatorCache.enableConsoleLogs = isChecked
                // Besides updating the cache, the new flag is broadcast so that logging elsewhere
                // follows the switch.
                BroadcastUtils.sendEnabledLoggingFlagToAui(isChecked)
            }
        }
    }

    /**
     * An empty list is rejected before anything is saved. Otherwise the whole list is saved,
     * including rows left blank, and the toast prints the list's string form before the flush is
     * broadcast.
     */
    private fun onBtnFlushClicked() {
        if (propertyList.isEmpty()) {
            LeapCreatorInternal.getInstance().showToastMessage("List is Empty, cannot flush")
            return
        }
        LeapCreatorCache.saveDevCustomPropertyList(propertyList)
        LeapCreatorInternal.getInstance().showToastMessage("Flushed: $propertyList")
        BroadcastUtils.flushProperties()
    }

    private fun onBtnAddClicked() {
        // A new row starts with empty name and value and type "String". It is inserted at index 0
        // so it appears at the top, and it is stored only by a later flush or remove.
        val userProperty = UserProperty("", "String", "")
        propertyList.add(0, userProperty)
        listAdapter.notifyDataSetChanged()
    }

    /**
     * Removes the first element equal to the one given. Unlike add, a remove saves the list at
     * once.
     */
    private fun onRemovedClicked(userProperty: UserProperty) {
        propertyList.remove(userProperty)
        listAdapter.notifyDataSetChanged()
        LeapCreatorCache.saveDevCustomPropertyList(propertyList)
    }

    /**
     * When nothing is stored, a placeholder is shown. When the dialog opens, that placeholder maps
     * back to an empty string, so the dialog starts blank.
     */
    private fun handleEmbedProject() {
        textEmbedProject = findViewById(R.id.txt_embed_project)!!
        val embedProjectFromSP = LeapCreatorSharedPref.getInstance()?.devModeEmbedProjectId.orEmpty()
        textEmbedProject.text = embedProjectFromSP.ifEmpty { "Embed Project Not Called By Leap" }
        // The dialog is prefilled with the text shown when the screen was set up
        val embedProjectIdFromTextView = textEmbedProject.text as String
        textEmbedProject.setOnClickListener {
            showEditDialog(DialogMode.EMBED, "Edit Project Id", embedProjectIdFromTextView
                .takeIf { it != "Embed Project Not Called By Leap" } ?: "")
        }
    }

    /**
     * Follows the same placeholder pattern as the embed project, but reads the locale from the
     * core data instead of shared preferences.
     */
    private fun handleAppLocale() {
        textAppLocale = findViewById(R.id.txt_app_locale)!!
        val appLocale = LeapCreatorInternal.getInstance().leapCoreData.appLocaleFromCore.orEmpty()
        textAppLocale.text = appLocale.ifEmpty { "App Locale Not Set By Leap" }
        val appLocaleText = textAppLocale.text as String
        textAppLocale.setOnClickListener {
            showEditDialog(DialogMode.LOCALE, "Edit App Locale", appLocaleText
                .takeIf { it != "App Locale Not Set By Leap" } ?: "")
        }
    }

    /**
     * These three listeners read the view's text when tapped, so after a save the dialog opens
     * prefilled with the new value.
     */
    private fun handleApiKey() {
        textApiKey = findViewById(R.id.txt_api_key)!!
        textApiKey.text = LeapCreatorInternal.getAPIKey()
        textApiKey.setOnClickListener {
            showEditDialog(DialogMode.APIKEY, "Edit Api Key", textApiKey.text as String)
        }
        textBaseUrl = findViewById(R.id.txt_base_url)!!
        textBaseUrl.text = LeapCreatorCache.CREATOR_BASE_URL
        textBaseUrl.setOnClickListener {
            showEditDialog(DialogMode.BASEURL, "Edit Base Url", textBaseUrl.text as String)
        }

        textJsUrl = findViewById(R.id.txt_js_url)!!
        textJsUrl.text = LeapCreatorCache.CREATOR_JS_URL
        textJsUrl.setOnClickListener {
            showEditDialog(DialogMode.JSURL, "Edit JS Url", textJsUrl.text as String)
        }
    }

    companion object {
        /**
         * The five subclasses are singleton objects, so the when in showEditDialog covers every
         * mode and needs no else branch.
         */
        sealed class DialogMode {
            object APIKEY: DialogMode()
            object BASEURL: DialogMode()
            object JSURL: DialogMode()
            object LOCALE: DialogMode()
            object EMBED: DialogMode()
        }
    }

    /**
     * The input is trimmed before dispatch, so each handler's blank check also rejects input made
     * only of whitespace. Passing null for Cancel just dismisses the dialog.
     */
    private fun showEditDialog(mode: DialogMode, title: String, initialText: String) {
        val editText = EditText(this).apply {
            setText(initialText)
        }

        val alertDialogBuilder = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(editText)
            .setPositiveButton("Save") { _, _ ->
                val newValue = editText.text.toString().trim()
                when (mode) {
                    DialogMode.APIKEY -> onSaveApiKey(newValue)
                    DialogMode.BASEURL -> onSaveBaseUrl(newValue)
                    DialogMode.JSURL -> onSaveJsUrl(newValue)
                    DialogMode.LOCALE -> onSaveAppLocale(newValue)
                    DialogMode.EMBED -> onEmbedProjectId(newValue)
                }
            }
            .setNegativeButton("Cancel", null)

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Any non-blank id is accepted without comparing it to the current one, so entering the same
     * id again sends the broadcast again.
     */
    private fun onEmbedProjectId(newValue: String) {
        if (newValue.isNotBlank()) {
            LeapCreatorInternal.getInstance().showToastMessage("Embed Project Called: $newValue")
            BroadcastUtils.performEmbedProjectInAui(newValue)
            textEmbedProject.text = newValue
            LeapCreatorSharedPref.getInstance()?.devModeEmbedProjectId = newValue
        } else {
            LeapCreatorInternal.getInstance().showToastMessage("Embed Project Invalid")
        }
    }


    private fun onSaveAppLocale(newValue: String) {
        // The locale must be non-blank, must differ from the core's locale and must have at least
        // 3 characters. For example, "en" is rejected and "en_US" is accepted. It is broadcast and
        // shown, but this method does not persist it.
        if (newValue.isNotBlank() && newValue != LeapCreatorInternal.getInstance().leapCoreData.appLocaleFromCore && newValue.length >= 3) {
            BroadcastUtils.sendAppLocaleToAui(newValue)
            textAppLocale.text = newValue
            LeapCreatorInternal.getInstance().showToastMessage("Leap locale changed to $newValue")
        } else {
            LeapCreatorInternal.getInstance().showToastMessage("Provided locale is invalid or not changed: $newValue")
        }
    }


    /**
     * For example, a value ending in "api" gets the slash toast and is not saved, while one ending
     * in "api/" updates the view, the cache and shared preferences.
     */
    private fun onSaveBaseUrl(newValue: String) {
        if (newValue.isNotBlank() && newValue != LeapCreatorCache.CREATOR_BASE_URL) {
            if (!newValue.endsWith("/")) {
                LeapCreatorInternal.getInstance().showToastMessage("Base Url should end with slash i.e. /")
                return
            }
            textBaseUrl.text = newValue
            LeapCreatorCache.CREATOR_BASE_URL = newValue
            LeapCreatorSharedPref.getInstance()?.devModeBaseUrl = newValue
            LeapCreatorInternal.getInstance().showToastMessage("Base Url changed to $newValue")
        } else {
            LeapCreatorInternal.getInstance().showToastMessage("Base Url invalid or not changed: $newValue")
        }
    }

    /**
     * Follows the same flow as the base URL but has no trailing-slash rule.
     */
    private fun onSaveJsUrl(newValue: String) {
        if (newValue.isNotBlank() && newValue != LeapCreatorCache.CREATOR_JS_URL) {
            textJsUrl.text = newValue
            LeapCreatorCache.CREATOR_JS_URL = newValue
            LeapCreatorSharedPref.getInstance()?.devModeJsUrl = newValue
            LeapCreatorInternal.getInstance().showToastMessage("Js Url changed to $newValue")
        } else {
            LeapCreatorInternal.getInstance().showToastMessage("Js Url invalid or not changed: $newValue")
        }
    }

    /**
     * Only the view and the stored dev-mode key change here. The value compared against comes from
     * LeapCreatorInternal.getAPIKey, which this method does not set, and the toast asks for a
     * restart.
     */
    private fun onSaveApiKey(newValue: String) {
        if (newValue.isNotBlank() && newValue != LeapCreatorInternal.getAPIKey()) {
            textApiKey.text = newValue
            LeapCreatorSharedPref.getInstance()?.devModeApiKey = newValue
            LeapCreatorInternal.getInstance().showToastMessage("Api Key changed to $newValue restart the app")
        } else {
            LeapCreatorInternal.getInstance().showToastMessage("Api Key invalid or not changed: $newValue")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wfx_activity_developer_mode)

        val txtToolbarTitle : TextView = findViewById(R.id.txt_toolbar_title)!!
        txtToolbarTitle.text = getString(R.string.wfx_developer_mode)

        val wfxBackBtn : View = findViewById(R.id.wfx_img_back)!!
        wfxBackBtn.setOnClickListener {
            finish()
        }

        // The text settings find their own views inside their handle methods. Each switch is
        // assigned here just before its handle method reads it.
        handleApiKey()

        handleAppLocale()

        handleEmbedProject()

        switchEnableDynamicJs = findViewById(R.id.switch_enable_dynamic_js_module)!!
        handleDynamicJs()

        switchEnableLogs = findViewById(R.id.switch_enable_logs)!!
        handleEnableLogs()

        val listView = findViewById<ListView>(R.id.custom_prop_edit_list_view)!!
        // The list is reloaded from the cache each time the activity is created. Unflushed rows
        // added earlier are dropped unless a remove has already saved them.
        propertyList.clear()
        propertyList.addAll(LeapCreatorCache.getCustomPropertyList())
        // The lambda lets the adapter report a row's remove button back to onRemovedClicked.
        listAdapter = CustomPropEditListAdapter(this, propertyList) {
            onRemovedClicked(it)
        }
        listView.adapter = listAdapter

        val addBtn = findViewById<Button>(R.id.btn_add)!!
        addBtn.setOnClickListener {
            onBtnAddClicked()
        }
        val flushBtn = findViewById<Button>(R.id.btn_flush)!!
        flushBtn.setOnClickListener {
            onBtnFlushClicked()
        }

        // This must be assigned before handleEnableUiSwitch, which dims and disables this layout
        // at once.
        layoutDevOptions = findViewById(R.id.layout_dev_options)!!

        switchEnableUi = findViewById(R.id.switch_enable_ui)!!
        handleEnableUiSwitch()

        val viewLogsBtn : Button = findViewById(R.id.btn_view_logs)!!
        viewLogsBtn.setOnClickListener {
            viewLogs()
        }
    }

    private fun viewLogs() {
        // Logs are viewable only when recording to the database is on. Otherwise a toast is shown
        // and nothing opens.
        if (!LeapCreatorCache.shouldRecordLogsInDb) {
            Toast.makeText(this, "Log Recording is turned Off!", Toast.LENGTH_LONG).show()
            return
        }
        // LiveLoggingActivity is started from the activity returned by LeapCreatorInternal rather
        // than from this one.
        val activity = LeapCreatorInternal.getCurrentActivity()
        val intent = Intent(activity, LiveLoggingActivity::class.java)
        activity.startActivity(intent)
    }
}

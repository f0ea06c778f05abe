/*
 * Shows the result of one network API check: the toolbar title, the API key, the endpoint's name,
 * a status icon, and its message with the HTTP log. The endpoint arrives as a parcelable extra
 * under "network_api_item". onCreate must look up the views before setDrawable runs, since
 * setDrawable uses imgApiStatus. The back button finishes the activity.
 */
package `is`.leap.android.creator.ui.debug.home.activity

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.R
import `is`.leap.android.creator.model.debug.ApiState
import `is`.leap.android.creator.model.debug.ValidationEndPoint

class NetworkApiDetailActivity : Activity() {
    private lateinit var textApiTitle: TextView
    private lateinit var imgApiStatus: ImageView

    /**
     * Loads the drawable through ContextCompat so it resolves against this activity's theme.
     */
    private fun setDrawable(drawableRes: Int) {
        val drawable: Drawable? = ContextCompat.getDrawable(this, drawableRes)
        imgApiStatus.setImageDrawable(drawable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wfx_activity_network_api_detail)
        (findViewById<View>(R.id.txt_toolbar_title) as TextView).text = getString(R.string.wfx_network_apis)
        (findViewById<View>(R.id.txt_api_key) as TextView).text = LeapCreatorInternal.getAPIKey()
        val wfxBackBtn = findViewById<View>(R.id.wfx_img_back)!!
        textApiTitle = findViewById<View>(R.id.txt_api_title_label) as TextView
        imgApiStatus = findViewById<View>(R.id.img_api_status) as ImageView
        val textOutput = findViewById<View>(R.id.txt_api_detail_output) as TextView
        val data: ValidationEndPoint? = intent.getParcelableExtra<ValidationEndPoint>("network_api_item")
        // Without the extra, the title, icon and output keep whatever the layout defines.
        data?.let {
            textApiTitle.text = data.name
            // Any state other than ERROR or SUCCESS sets only the title.
            when {
                data.apiState == ApiState.ERROR -> {
                    setDrawable(R.drawable.ic_wfx_error)
                    textOutput.text = data.errorMsg
                    textOutput.append("\n" + "Http Log:" + "\n" + data.apiLog)
                }

                data.apiState == ApiState.SUCCESS -> {
                    setDrawable(R.drawable.ic_wfx_done)
                    textOutput.text = data.successMsg
                    textOutput.append("\n" + "Http Log:" + "\n" + data.apiLog)
                }
            }
        }
        wfxBackBtn.setOnClickListener { finish() }
    }

}

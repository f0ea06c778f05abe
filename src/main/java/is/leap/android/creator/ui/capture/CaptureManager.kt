/*
 * Captures the host app's current screen as a JPEG screenshot plus a view hierarchy, then uploads
 * both as one JSON temp file. capture() fetches the hierarchy on the UI thread, builds a Capture
 * from it and a fresh screenshot, reports Loading, and hands off to upload(). upload() writes and
 * sends the file on a background handler thread through CaptureApi. The caller learns of progress
 * and results only through the CaptureState callback, and analytics events mark the start and end
 * of each upload. stop() removes queued runnables from the same handler that upload posts to.
 */
package `is`.leap.android.creator.ui.capture

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import `is`.leap.android.creator.LeapCreatorInternal
import `is`.leap.android.creator.LeapCreatorLogger
import `is`.leap.android.creator.analytics.LeapCreatorObserverGateway
import `is`.leap.android.creator.data.LeapCreatorCache
import `is`.leap.android.creator.networking.ApiState
import `is`.leap.android.creator.networking.CaptureApi
import `is`.leap.android.creator.utils.AppUtils
import `is`.leap.android.creator.utils.WindowUtil
import `is`.leap.android.fetch.hierarchy.FinishListener
import `is`.leap.android.fetch.hierarchy.HierarchyUtils
import `is`.leap.android.fetch.hierarchy.model.Layout
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import org.json.JSONObject

internal class CaptureManager(private val captureApi: CaptureApi) {
    /**
     * Both the thread and its handler are created on the first access of handler, so no thread
     * exists before then.
     */
    private val handlerThread: HandlerThread by lazy { AppUtils.getHandlerThread("captureManager") }
    private val handler: Handler by lazy { AppUtils.getHandler(handlerThread) }
    private var captureHierarchyRunnable: Runnable? = null
    /**
     * Holds only the most recent upload runnable so stop() can remove it from the queue; each new
     * upload replaces it.
     */
    private var apiRunnable: Runnable? = null

    internal fun upload(capture: Capture, callback: (CaptureState) -> Unit) {
        // The start time is taken before posting, so time_taken covers the wait in the handler
        // queue, the file write and the network call.
        val startTime = Date()
        val startTimeLong = startTime.time
        LeapCreatorObserverGateway.sendEvent(object: HashMap<String, Any?>() {
            init {
                put("string.category", "network")
                put("string.event_name", "on_screen_capture_started")
                put("string.sdk_name", "leap_creator_sdk")
                put("string.created_at", AppUtils.getTimestampInMilliseconds(startTime))
                put("long.timestamp", System.currentTimeMillis())
            }
        })
        // Runs on the handler thread: serializes the capture, writes it to a temp file, then
        // uploads that file.
        apiRunnable = Runnable {
            val captureJson = capture.toJSON().toString()
            val tempFile = try {
                writeTextToFile(data = captureJson)
            } catch (e: IOException) {
                // A failed write ends the capture as an error with no data, and no completion
                // event is sent.
                callback(CaptureState.Error(null))
                return@Runnable
            }
            captureApi.uploadScreenShotAndHierarchy(tempFile) { apiState ->
                val endTime = Date()
                val endTimeLong = endTime.time
                // Elapsed milliseconds cast to Int; for example, a start of 1000 and an end of
                // 3500 give 2500.
                val timeTaken = (endTimeLong - startTimeLong).toInt()
                // Only Success and Error are handled; any other ApiState sends no event and calls
                // back nothing.
                if (apiState is ApiState.Success) {
                    LeapCreatorObserverGateway.sendEvent(object: HashMap<String, Any?>() {
                        init {
                            put("string.category", "network")
                            put("string.event_name", "on_screen_capture_completed")
                            put("string.sdk_name", "leap_creator_sdk")
                            put("string.status", "success")
                            put("int.time_taken", timeTaken)
                            put("string.created_at", AppUtils.getTimestampInMilliseconds(Date()))
                            put("long.timestamp", System.currentTimeMillis())
                        }
                    })
                    // The callback runs before the temp file is deleted.
                    callback(CaptureState.Success)
                    deleteTempFile(tempFile)
                } else if (apiState is ApiState.Error) {
                    LeapCreatorObserverGateway.sendEvent(object: HashMap<String, Any?>() {
                        init {
                            put("string.category", "network")
                            put("string.event_name", "on_screen_capture_completed")
                            put("string.sdk_name", "leap_creator_sdk")
                            put("string.status", "failed")
                            put("int.time_taken", timeTaken)
                            put("string.created_at", AppUtils.getTimestampInMilliseconds(Date()))
                            put("long.timestamp", System.currentTimeMillis())
                        }
                    })
                    callback(CaptureState.Error(apiState.data))
                    deleteTempFile(tempFile)
                }
            }
        }
        handler.post(apiRunnable!!)
    }

    /**
     * Only a successful delete is logged; a failed delete passes silently.
     */
    internal fun deleteTempFile(tempFile: File) {
        if (tempFile.delete()) {
            LeapCreatorLogger.debugScreenCapture("File: $tempFile deleted")
        }
    }

    /**
     * Creates a uniquely named creator_hierarchy…json file in the app cache directory. If the
     * write fails, the partial file is removed and the IOException is rethrown for upload to turn
     * into an Error state.
     */
    private fun writeTextToFile(filename: String = "creator_hierarchy", data: String): File {
        val outputFile = File.createTempFile(filename, ".json", LeapCreatorInternal.getInstance().app.cacheDir)
        try {
            FileOutputStream(outputFile).use { outputStream ->
                outputStream.write(data.toByteArray())
            }
        } catch (e: IOException) {
            outputFile.delete()
            throw e
        }
        return outputFile
    }

    internal fun getCaptureObj(hierarchy: JSONObject): Capture? {
        val properties = Properties(true, true)
        val screenShot = getScreenshot()
        // NO_WRAP keeps the Base64 text on a single line with no line breaks.
        val hierarchyBase64String = toBase64(hierarchy.toString())
        // Returns null when no screenshot could be taken, which capture() reports as an error; the
        // hierarchy is encoded either way.
        return screenShot?.let {
            Capture(
                LeapCreatorCache.appVersionName, LeapCreatorCache.appVersionCode, LeapCreatorCache.appName,
                properties, filteredHierarchy = hierarchyBase64String, image = screenShot
            )
        }
    }

    private fun toBase64(hierarchyString: String): String {
        return Base64.encodeToString(hierarchyString.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * 100 is passed to Bitmap.compress as the JPEG quality, the top of its 0–100 range.
     */
    private fun getScreenshot(screenshotQuality: Int = 100): String? {
        val activity = LeapCreatorInternal.getCurrentActivity()
        return fetchScreenShotForCurrentWindow(
            activity,
            quality = screenshotQuality
        )
    }

    private fun fetchScreenShotForCurrentWindow(
        activity: Activity?,
        quality: Int,
        shouldScale: Boolean = false
    ): String? {
        // No screenshot is taken when there is no current activity or when AppUtils.isLeapActivity
        // is true for it.
        if (activity != null && !AppUtils.isLeapActivity(activity)) {
            var bitmap: Bitmap? = null
            // Exceptions from taking the screenshot are logged and then treated like a null
            // bitmap.
            try {
                bitmap = WindowUtil.takeScreenshotBitmap(activity)
            } catch (e: Exception) {
                LeapCreatorLogger.debugScreenCapture("fetchScreenShotForCurrentWindow(): Exception: ${e.message}")
            }
            if (bitmap == null) {
                return null
            }
            if (shouldScale) {
                bitmap = resizeBitmap(bitmap)
            }

            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)
            try {
                byteArrayOutputStream.flush()
                byteArrayOutputStream.close()
            } catch (exception: IOException) {
                exception.printStackTrace()
                // The bitmap is recycled on both paths once it is compressed, since only the JPEG
                // bytes are used afterward.
                bitmap.recycle()
                return null
            }
            bitmap.recycle()
            val imageByteArray = byteArrayOutputStream.toByteArray()
            return Base64.encodeToString(imageByteArray, Base64.NO_WRAP)
        } else return null
    }

    /**
     * Caps the longer side at 1024 and keeps the aspect ratio. For example, 1080x2400 gives a
     * ratio of 0.45, and 1024 * 0.45 = 460.8 truncates to 460, so the result is 460x1024;
     * 2400x1080 becomes 1024x460. Bitmaps already within the limit, or any failed scaling, return
     * the input unchanged.
     */
    private fun resizeBitmap(bitmap: Bitmap): Bitmap {
        return try {
            if (bitmap.height >= bitmap.width) {
                if (bitmap.height <= 1024) {
                    return bitmap
                }
                val aspectRatio = bitmap.width.toDouble() / bitmap.height.toDouble()
                val targetWidth = (1024 * aspectRatio).toInt()
                Bitmap.createScaledBitmap(bitmap, targetWidth, 1024, false)
            } else {
                if (bitmap.width <= 1024) {
                    return bitmap
                }
                val aspectRatio = bitmap.height.toDouble() / bitmap.width.toDouble()
                val targetHeight = (1024 * aspectRatio).toInt()
                Bitmap.createScaledBitmap(bitmap, 1024, targetHeight, false)
            }
        } catch (e: Exception) {
            bitmap
        }
    }

    /**
     * The callback receives either a single Error, or Loading followed by the Success or Error
     * that upload reports.
     */
    fun capture(callback: (CaptureState) -> Unit) {
        val activity = LeapCreatorInternal.getCurrentActivity()
        val topWindowView = WindowUtil.getTopWindowView(activity)
        // Without a window no hierarchy can be fetched, so the capture ends as an error.
        if (topWindowView == null) {
            callback(CaptureState.Error(null))
            return
        }
        // The hierarchy walk is started on the UI thread, while the upload itself later runs on
        // the handler thread.
        activity.runOnUiThread {
            HierarchyUtils.getHierarchy(
                topWindowView,
                object : FinishListener {
                    override fun onFinish(hierarchyJson: JSONObject?) {
                        // A null hierarchy or a missing screenshot ends the capture as an error,
                        // before Loading is reported.
                        if (hierarchyJson == null) {
                            callback(CaptureState.Error(null))
                            return
                        }
                        // The screenshot and both Base64 encodings happen inside this callback,
                        // before the upload is queued.
                        val capture = getCaptureObj(hierarchyJson)
                        if (capture == null) {
                            callback(CaptureState.Error(null))
                            return
                        }
                        callback(CaptureState.Loading)
                        upload(capture, callback)
                    }

                    // Per-view layout results are not used by capture.
                    override fun onLayoutFinish(layoutMap: MutableMap<String, Layout>?) {

                    }
                },
                false, activity, LeapCreatorInternal.getInstance().clientPackageName, "2.2.4", true
            )
        }
    }

    /**
     * Handler.removeCallbacks drops only runnables that have not started yet. An upload already
     * running, or one already handed to captureApi, still completes and calls back.
     */
    fun stop() {
        captureHierarchyRunnable?.let { handler.removeCallbacks(it) }
        apiRunnable?.let { handler.removeCallbacks(it) }
    }
}

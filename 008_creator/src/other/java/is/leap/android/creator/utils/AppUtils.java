/*
 * Static helpers for the creator SDK: screen and density arithmetic from the current or a given
 * Activity, background thread and Handler creation, package and build checks, API key lookup with
 * a cached fallback, and a blocking upload speed test. The speed test builds a large random packet
 * once, posts it with the API key header, and derives upload time from the server's returned
 * timestamp minus the local send time. Several helpers return a neutral value such as 0, null or
 * "NULL" instead of throwing when their input is missing.
 */
package is.leap.android.creator.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.View;

import is.leap.android.creator.LeapCreatorCache;
import is.leap.android.creator.LeapCreatorInternal;
import is.leap.android.creator.LeapCreatorLogger;
import is.leap.android.creator.LeapCreatorSharedPref;
import is.leap.android.creator.R;
import is.leap.android.creator.listeners.RestClientInterface;

import java.io.IOException;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Converts a size in dp to pixels using the device density.
     *
     * @param context A context to obtain the display metrics.
     * @param dp      The size in dp that needs to be converted.
     * @return Returns the size in pixels, truncated to an integer.
     */
    public static int dpToPxInt(Context context, float dp) {
        // For example, 10 dp at density 2.75 gives 27.5, which is truncated to 27 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Uses the Activity the SDK currently tracks; with none, the result is 0.
     */
    public static int getScreenWidth() {
        return getScreenWidth(LeapCreatorInternal.getCurrentActivity());
    }

    public static int getScreenHeight() {
        return getScreenHeight(LeapCreatorInternal.getCurrentActivity());
    }

    public static int getScreenWidth(Activity activity) {
        if (activity == null) {
            return 0;
        }
        // getRectSize gives the app-usable display size, which can be smaller than the physical
        // screen.
        Rect bounds = getScreenBoundWithoutNav(activity);
        // content width
        return bounds.width();
    }

    public static Rect getScreenBoundWithoutNav(Activity activity) {
        Rect bounds = new Rect();
        // A null activity yields an empty Rect, so callers read width and height as 0.
        if (activity == null) return bounds;
        activity.getWindowManager().getDefaultDisplay().getRectSize(bounds);
        return bounds;
    }

    /**
     * Returns the height of the screen including the navigation bar.
     *
     * @param activity the activity to determine the context
     * @return screen height plus the navigation bar height
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static int getScreenHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }
        int navBarOffset = getNavBarHeight(activity);
        Rect bounds = getScreenBoundWithoutNav(activity);
        // getRectSize sets top to 0, so bottom is the usable height; adding the nav bar gives the
        // full height, e.g. 2280 + 120 = 2400.
        return bounds.bottom + navBarOffset;
    }

    /**
     * Measures the nav bar as real height minus usable height, e.g. 2400 - 2280 = 120 px; abs
     * keeps the result non-negative.
     */
    private static int getNavBarHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        return Math.abs(realHeight - usableHeight);
    }

    public static String getId(View view) {
        if (view == null) {
            return null;
        }
        // Views without an id, or with an id missing from resources, make getResourceName throw,
        // and both cases give null.
        try {
            Resources res = view.getResources();
            return res.getResourceName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    public static Handler getHandler(HandlerThread handlerThread) {
        // The thread must already be started, since getLooper() returns null otherwise;
        // getHandlerThread below does the start.
        return new Handler(handlerThread.getLooper());
    }

    public static HandlerThread getHandlerThread(String name) {
        HandlerThread handlerThread = new HandlerThread(name);
        // Started before returning so the looper is ready for getHandler; each call creates a
        // separate thread that lives until it is quit.
        handlerThread.start();
        return handlerThread;
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return null;
            }
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LeapCreatorLogger.e(e.getMessage());
        }
        return null;
    }

    public static String getAppVersionCode(PackageInfo packageInfo) {
        if (packageInfo == null) {
            // Gives the text "NULL", not a null reference, when package info is missing.
            return "NULL";
        }

        long androidVersionCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            androidVersionCode = packageInfo.getLongVersionCode();
        } else {
            androidVersionCode = packageInfo.versionCode;
        }
        return String.valueOf(androidVersionCode);
    }


    /**
     * This method converts a value in pixels to the equivalent value in dp.
     *
     * @param px      a value in pixels that needs to be converted to dp.
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent dp equivalent to pixels according to device
     */
    static float convertPixelsToDp(float px, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Divides by the density factor, e.g. 90 px at 480 dpi is 90 / 3 = 30 dp.
        return px / (metrics.densityDpi / 160f);
    }

    public static boolean isNotReleaseBuild(Context context) {
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static boolean isLeapAUILibPresent() {
        try {
            // Checks only that the AUI class is on the classpath, not that it has been
            // initialised.
            Class.forName("is.leap.android.aui.Leap");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * If leapApiKey passed from the App is not empty / null then it is used.
     * Else the Leap API Key is picked up from SharedPreferences
     */
    public static String getAPIKey() {
        String apiKey = LeapCreatorInternal.apiKey;

        // The stored key is copied into the static field so later calls skip the lookup; if it is
        // empty too, the lookup repeats on every call.
        if (apiKey == null || apiKey.isEmpty()) {
            apiKey = LeapCreatorSharedPref.getInstance().getLeapApiKey();
            LeapCreatorInternal.apiKey = apiKey;
        }
        return apiKey;
    }

    public static void openInBrowser(Activity activity, String webURL) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webURL));
        activity.startActivity(browserIntent);
    }

    public static void changeViewVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.leapTabletCheck);
    }

    /**
     * Blocks the calling thread on a synchronous OkHttp call, so it must run off the main thread;
     * a null client returns without calling the callback.
     */
    public static void uploadPacketAPI(final OkHttpClient restClient, final String baseURL, final RestClientInterface.Callback callback) {

        if (restClient == null) {
            return;
        }

        long preUploadTime = System.currentTimeMillis();
        String payload = getPayload();
        // The packet is 301 UUIDs of 36 characters, 10836 characters in all, which becomes 10849
        // once wrapped; hyphens and hex digits need no JSON escaping.
        payload = "{ \"key\" : \"" + payload + "\"}";

        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json"), payload);

        Request request = getRequest(baseURL, requestBody);

        getResponse(restClient, callback, preUploadTime, payload, request);
    }

    private static void getResponse(OkHttpClient restClient, RestClientInterface.Callback callback, long preUploadTime, String payload, Request request) {
        try {
            Response response = restClient.newCall(request).execute();
            if (200 == response.code()) {

                String reqTimeStamp = getRequestTimeStamp(response.body());

                if (reqTimeStamp != null) {
                    // Server timestamp minus local send time in ms, so the figure depends on both
                    // clocks agreeing; size is characters / 1024, e.g. 10849 gives about 10.59,
                    // and time is in seconds.
                    long uploadTimeTaken = Long.parseLong(reqTimeStamp) - preUploadTime;

                    LeapCreatorLogger.d("Upload Payload Size: " + payload.length() / 1024f);
                    LeapCreatorLogger.d("Upload Response Time: " + (uploadTimeTaken / 1000f));
                    callback.onSuccess(payload.length() / 1024f, uploadTimeTaken / 1000f);
                } else callback.onFailure();
            } else {
                response.close();
                callback.onFailure();
            }
        } catch (JSONException | IOException | NumberFormatException e) {
            e.printStackTrace();
            callback.onFailure();
        }
    }

    private static Request getRequest(String baseURL, RequestBody requestBody) {
        return new Request.Builder()
                .post(requestBody)
                .addHeader("x-auth-id", AppUtils.getAPIKey())
                .url(baseURL + "alfred/api/v1/device/speedCheck")
                .build();
    }

    private static String getRequestTimeStamp(ResponseBody body) throws IOException, JSONException {
        String response = body.string();
        if (response != null && !response.isEmpty()) {
            JSONObject responseObj = new JSONObject(response);
            // A missing key makes opt return null, which String.valueOf turns into the text
            // "null"; Long.parseLong then throws and the callback gets onFailure.
            return String.valueOf(responseObj.opt("requestTimeStamp"));
        } else return null;
    }

    private static String getPayload() {

        if (LeapCreatorCache.speedCheckPacket == null || LeapCreatorCache.speedCheckPacket.isEmpty()) {
            // Built once and kept in the shared cache, so every speed test sends the same packet
            // and only the first one pays the generation cost.
            LeapCreatorCache.speedCheckPacket = "" + UUID.randomUUID();

            for (int iterator = 0; iterator < 300; iterator++) {
                LeapCreatorCache.speedCheckPacket = LeapCreatorCache.speedCheckPacket.concat(UUID.randomUUID() + "");
            }
        }
        return LeapCreatorCache.speedCheckPacket;
    }
}

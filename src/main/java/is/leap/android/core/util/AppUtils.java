package is.leap.android.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import is.leap.android.core.ProjectConfig;
import is.leap.android.core.Logger;
import is.leap.android.core.ResourceRef;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class AppUtils {

    public static View getWeakView(WeakReference<View> viewRef) {
        return viewRef == null ? null : viewRef.get();
    }

    public static WebView getWeakWebView(WeakReference<WebView> webViewRef) {
        return webViewRef == null ? null : webViewRef.get();
    }

    /**
     * Rect representing location and size of a View, relative to top left corner of screen
     * (relative to the window in landscape mode)
     */
    public static Rect getViewRectOnScreen(View v, Activity currentActivity) {
        int[] location = new int[2];
        boolean isLandscape = isLandscape(currentActivity);
        // In landscape the position is taken relative to the window, otherwise relative to the
        // screen. If the view is detached, the location stays at 0,0.
        if (isLandscape) {
            fillLocationInWindow(v, location);
        } else {
            fillLocationOnScreen(v, location);
        }
        int left = location[0],
                top = location[1],
                right = left + (int) (v.getWidth() * v.getScaleX()),
                bottom = top + (int) (v.getHeight() * v.getScaleY());

        return new Rect(left, top, right, bottom);
    }



    /**
     * Wrapper function for {@link View#getLocationOnScreen}. If view is not attached, it will not throw {@link NullPointerException}.
     */
    public static void fillLocationOnScreen(View view, int[] pos) {
        try {
            view.getLocationOnScreen(pos);
        } catch (NullPointerException exception) {
            // The view may no longer be attached to a window.
            // Avoid a crash on this.
        }
    }

    /**
     * Wrapper function for {@link View#getLocationInWindow}. If view is not attached, it will not throw {@link NullPointerException}.
     */
    public static void fillLocationInWindow(View view, int[] pos) {
        try {
            view.getLocationInWindow(pos);
        } catch (NullPointerException exception) {
            // The view may no longer be attached to a window.
            // Avoid a crash on this.
        }
    }

    /**
     * Screen size helper method
     *
     * @return new point object, dimension in point x and y
     */
    public static Point getScreenSize(Activity context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (windowManager == null) {
            return size;
        }
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        DisplayMetrics realDisp = new DisplayMetrics();
        display.getRealMetrics(realDisp);
        size.x = outMetrics.widthPixels;
        size.y = outMetrics.heightPixels;

        // getMetrics leaves out system decoration, which sits on a short side in landscape. The
        // stable inset on that side is added back so x spans the full width: rotation 270 adds the
        // left inset, rotation 90 the right one. Only x is adjusted, and portrait sizes are
        // returned as measured.
        if (isLandscape(context)) {
            if (isScreenRotationOnRight(context)) {
                size.x += getInsetLeft(context);
            } else if (isScreenRotationOnLeft(context)) {
                size.x += getInsetRight(context);
            }
        }

        return size;
    }


    /**
     * Get device rotation, analogous to legacy api getRotation()
     *
     * @return Surface#ROTATION_*
     */
    public static int getScreenRotation(Context context) {
        if (context == null) {
            return Surface.ROTATION_0;
        }
        // A null context reads as ROTATION_0.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getRotation();
    }

    /**
     * Return whether the rotation is flipped or not.
     *
     * @param oldRotation Previous Display Rotation
     * @param newRotation Current Display Rotation
     * @return true if the rotation is flipped;false otherwise;
     */
    public static boolean isRotationFlip(int oldRotation, int newRotation) {
        // This is true only for a 180 degree turn, e.g. 90 to 270 or 0 to 180. Quarter turns and
        // unchanged rotation give false.
        return ((((oldRotation == Surface.ROTATION_0) && (newRotation == Surface.ROTATION_180))
                || ((oldRotation == Surface.ROTATION_180) && (newRotation == Surface.ROTATION_0)))
                || (((oldRotation == Surface.ROTATION_90) && (newRotation == Surface.ROTATION_270))
                || ((oldRotation == Surface.ROTATION_270) && (newRotation == Surface.ROTATION_90))));
    }

    public static boolean isScreenRotationOnLeft(Context context) {
        return isRotationLeft(getScreenRotation(context));
    }

    public static boolean isRotationLeft(int rotation) {
        return Surface.ROTATION_90 == rotation;
    }

    public static boolean isScreenRotationOnRight(Context context) {
        return isRotationRight(getScreenRotation(context));
    }

    public static boolean isRotationRight(int rotation) {
        return Surface.ROTATION_270 == rotation;
    }

    public static int getInsetLeft(Activity currentActivity) {
        if (isWindowInsetsUnavailable(currentActivity)) {
            return 0;
        }

        WindowInsets rootWindowInsets = getRootWindowInsets(currentActivity);
        if (rootWindowInsets == null) return 0;
        return rootWindowInsets.getStableInsetLeft();
    }

    public static WindowInsets getRootWindowInsets(Activity currentActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getDecorView(currentActivity);
            return decorView == null ? null : decorView.getRootWindowInsets();
        } else {
            return null;
        }

    }

    public static int getInsetRight(Activity currentActivity) {
        if (isWindowInsetsUnavailable(currentActivity)) {
            return 0;
        }
        WindowInsets rootWindowInsets = getRootWindowInsets(currentActivity);
        if (rootWindowInsets == null) return 0;
        return rootWindowInsets.getStableInsetRight();
    }

    public static int getInsetBottom(Activity currentActivity) {
        if (isWindowInsetsUnavailable(currentActivity)) {
            return 0;
        }
        WindowInsets rootWindowInsets = getRootWindowInsets(currentActivity);
        if (rootWindowInsets == null) return 0;
        return rootWindowInsets.getStableInsetBottom();
    }

    public static boolean isWindowInsetsUnavailable(Activity currentActivity) {
        // Insets exist only from M and once the decor view has them. In every such case the
        // getInset methods return 0.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || currentActivity == null
                || currentActivity.getWindow() == null
                || getRootWindowInsets(currentActivity) == null;
    }

    /**
     * Check is context's orientation is in landscape mode or not, however if context is
     * null then it will return false.
     */
    public static boolean isLandscape(Context context) {
        return context != null && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }


    // note returns null if data is null or empty
    public static String toJsonArrayString(List<String> data) {
        // An empty list gives null, not "[]".
        if (data == null || data.isEmpty()) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        for (String str : data) {
            jsonArray.put(str);
        }

        return jsonArray.toString();
    }

    public static String bytesToUtf8String(byte[] bytes) {
        // null and empty input both give "", the same as empty text.
        if(bytes == null) {
            return "";
        }

        if(bytes.length == 0 ) {
            return "";
        }

        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }

    }

    // note : returns null if input is null or empty; entries that fail to decompress are null
    public static List<String> decodeAndDecompressAll(List<String> b64sCompressed) {

        if (b64sCompressed == null || b64sCompressed.isEmpty()) {
            return null;
        }

        List<String> decompressedList = new ArrayList<>();
        for (String b64Compressed: b64sCompressed) {
            // There is one output per input, in the same order. An empty entry or one that is not
            // gzip becomes null rather than being dropped, so indexes stay aligned with the input.
            decompressedList.add(decompress(base64Decode(b64Compressed)));
        }
        return decompressedList;

    }

    /**
     * Performs a base64 decode on a string
     *
     * @param b64Input  String to decode
     * @return  byte[] for decoded string, null if input string was empty or null
     */
    public static byte[] base64Decode(String b64Input) {
        // null and "" both give null. Malformed base64 makes Base64.decode throw
        // IllegalArgumentException.
        if(b64Input == null || b64Input.isEmpty()) {
            return null;
        }

        return Base64.decode(b64Input, Base64.DEFAULT);
    }

    public static String decompress(byte[] bytes) {

        if (bytes == null) {
            return null;
        }

        ByteArrayInputStream bais = null;
        GZIPInputStream gis = null;
        InputStreamReader isr = null;
        StringWriter sw = null;

        // Input that is not valid gzip surfaces as an IOException and yields null instead of
        // throwing.
        try {
            bais = new ByteArrayInputStream( bytes );

            gis = new GZIPInputStream(bais);
            isr = new InputStreamReader(gis, StandardCharsets.UTF_8);
            sw = new StringWriter();

            char[] buffer = new char[1024];
            // read returns -1 at end of stream and never 0 with this non-empty buffer, so the > 0
            // test stops only at the end.
            for (int length = 0; (length = isr.read(buffer)) > 0;  ) {
                sw.write(buffer, 0, length);
            }

            bais.close();
            gis.close();
            isr.close();
            sw.close();

            return sw.toString();
        } catch (IOException e) {
            Logger.logCoreInfo("AppUtils : decompress() : IOException : " + e.getMessage());
            return null;
        } catch (IllegalArgumentException e) {
            Logger.logCoreInfo("AppUtils : decompress() : IllegalArgumentException : " + e.getMessage());
            return null;
        } finally {
            // This runs on every path. It closes the streams when reading threw before the
            // explicit closes above were reached.
            try {
                if (bais != null) {
                    bais.close();
                }

                if (gis != null) {
                    gis.close();
                }

                if (isr != null) {
                    isr.close();
                }

                if (sw != null) {
                    sw.close();
                }
            } catch (IOException e) {
                Logger.logCoreInfo("AppUtils : decompress() : IOException(while closing stream) : " + e.getMessage());
            }
        }
    }

    public static boolean isDebuggable(Context context) {
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Convenience Function for getting Package Info from context
     *
     * @return null if cannot find Package Info
     */
    public static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return null;
            }
            return pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logCoreInfo(e.getMessage());
            return null;
        }
    }

    /**
     * Convenience Function for getting versionCode
     *
     * @return versionCode, -1 if packageInfo is null
     */
    public static long getVersionCode(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return -1;
        }
        // From P the full long code is read, which carries versionCodeMajor in its upper 32 bits.
        // Earlier releases only have the int versionCode.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    /**
     * Convenience Function for getting versionName
     *
     * @return versionName
     */
    public static String getAppVersionName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo == null) {
            return null;
        }
        return packageInfo.versionName;
    }

    public static String generateLeapUid() {
        String leapUid = UUID.randomUUID().toString();

        Logger.logInitDebug("Generating Random LeapUID: " + leapUid);
        return leapUid;

    }

    /**
     * Parses a UTC Date from String (Format: yyyy-MM-dd'T'HH:mm:ss'Z')
     *
     * @return null if dateInStr is null or cannot be parsed
     */
    public static Date parseUtcDate(String dateInStr) {
        if (dateInStr == null) {
            return null;
        }

        Date date = null;

        // A new formatter is built per call because SimpleDateFormat is not thread-safe. 'Z' is a
        // literal, so the zone comes from setTimeZone and not from the text. Input that does not
        // match, such as text with fractional seconds or a numeric offset, gives null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            date = sdf.parse(dateInStr);
        } catch (ParseException e) {
            // Do Nothing
        }

        return date;
    }

    /**
     * Formats a UTC date into a String (Format: yyyy-MM-dd'T'HH:mm:ss'Z')
     *
     * @param date if Present, returns string from date, else returns string for current UTC Date Time, never returns null
     */
    public static String formatUtcDate(Date date) {

        // Same per-call formatter rule as parsing. A null date formats the current time instead.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        if (date == null) {
            return sdf.format(new Date());
        }

        return sdf.format(date);
    }

    public static String getCurrentUtcTimestamp() {

        String tsStr;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        tsStr = sdf.format(new Date());

        return tsStr;
    }

    /**
     * Extract timestamp string in milliseconds from date. The timestamp will be in the format "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'".
     * @param date The date from which timestamp string has to be extracted.
     * @return The formatted date as string.
     */
    public static String getTimestampInMilliseconds(Date date) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // date is required here. Unlike formatUtcDate, there is no fallback to the current time.
        return dateFormat.format(date);
    }

    /**
     * Convert json array to list of {@link ProjectConfig}.
     * It will be used only for preview config.
     * @param configJSONArray json array of config json.
     * @return list of {@link ProjectConfig}
     */
    public static List<ProjectConfig> buildProjectConfigs(JSONArray configJSONArray, String projectFolderPath) {
        List<ProjectConfig> projectConfigs = new ArrayList<>();
        // configJSONArray must not be null. An entry that is not an object or fails to parse is
        // logged and skipped, and a null result from parse is skipped too, so the list can be
        // shorter than the array.
        for(int i =0;i<configJSONArray.length();i++) {
            try {
                ProjectConfig projectConfig = ProjectConfig.parse(configJSONArray.getJSONObject(i), true, projectFolderPath, null);
                if(projectConfig != null) {
                    projectConfigs.add(projectConfig);
                }
            } catch (JSONException e) {
                Logger.logCoreDebug("Not able to build LeapConfig from preview config json array: "+e);
            }
        }
        return projectConfigs;
    }

    /**
     * Get decorView of an activity window.
     * @return decorView of window, null on failure or while the activity has not installed it yet
     */
    public static View getDecorView(Activity activity) {
        // Any failure, including a null activity or window, gives null. Peeked, not created: the
        // detection thread must not install the decor while the activity does so on the main thread.
        try {
            return activity.getWindow().peekDecorView();
        } catch (RuntimeException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isValidApiKey(String apiKey) {
        return apiKey != null && apiKey.contains(":");
    }


    /**
     *
     * @param apiKey api key containing a colon
     * @return part of the api key before the first colon, or null if the key is not valid
     */
    public static String getAppIdFromApiKey(String apiKey) {
        if(isValidApiKey(apiKey)) {
            // split drops trailing empty strings but keeps a leading one: "a:b" gives "a", ":b"
            // gives an empty string, and "a:" gives "a".
            return apiKey.split(":")[0];
        }

        return null;
    }

    /**
     * A key of the form "appId:key:region" names the region of its API host; "appId:key" names
     * none.
     */
    public static boolean isRegionSet(String apiKey) {
        return getRegion(apiKey) != null;
    }

    /**
     * @return the part after the second colon of a valid api key, or null when it has none
     */
    public static String getRegion(String apiKey) {
        if (!isValidApiKey(apiKey)) return null;
        String[] parts = apiKey.split(":");
        return parts.length > 2 && !parts[2].isEmpty() ? parts[2] : null;
    }

    public static Map<String, String> buildHtmlPathMap(String hostingBaseUrl, String projFolderPath, String htmlUrl) {

        Map<String, String> pathMap = new HashMap<>();

        String htmlFilename = getFileNameFromUrl(htmlUrl);
        String htmlResKey = projFolderPath + htmlFilename;

        // pathMap[base+html] = html_filepath
        pathMap.put(resolveUrl(hostingBaseUrl, htmlUrl), htmlResKey);

        return pathMap;
    }

    public static Map<String, String> buildHtmlPathMapWithList(String hostingBaseUrl, String projFolderPath, String htmlUrl, List<String> resourceUrls) {

        Map<String, String> pathMap = new HashMap<>();
        String commonFolderPath;

        resourceUrls = (resourceUrls == null) ? new ArrayList<>() : resourceUrls;
        // The caller's list is changed here and restored by the remove below, so a non-null list
        // must be mutable. A null list is replaced by a fresh one. If htmlUrl was already present,
        // remove drops its first occurrence, so the list ends up holding the same entries.
        resourceUrls.add(htmlUrl);

        for (String url : resourceUrls) {
            String assetPath = "";
            // Common assets map into the shared common folder and everything else into this
            // project's folder. Both prefixes must end in a slash because the file name is
            // appended directly.
            if (ResourceRef.isCommonPath(url)) {
                commonFolderPath = FileUtils.getPathEndingInSlash(FileUtils.getCommonFolder());
                assetPath = commonFolderPath;
            } else {
                assetPath = projFolderPath;
            }
            String assetFilename = getFileNameFromUrl(url);
            String assetResKey = assetPath + assetFilename;

            // pathMap[base+asset] = asset_filepath
            pathMap.put(resolveUrl(hostingBaseUrl, url), assetResKey);
        }
        // remove the html url added above from resourceUrls
        resourceUrls.remove(htmlUrl);

        return pathMap;
    }

    public static String resolveUrl(String baseUrl, String url) {
        if (!isAbsoluteUrl(url)) {
            url = baseUrl + url;
        }
        return url;
    }

    public static String getFileNameFromUrl(String url) {
        // With no slash, lastIndexOf returns -1 and the whole string comes back. A trailing slash
        // gives an empty name, and any query string stays part of the name.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    public static boolean isAbsoluteUrl(String url) {
        if(url == null) {
            return false;
        }
        return url.startsWith("https") || url.startsWith("http");
    }


    public static String getHtmlUrl(String baseUrl, String htmlUrl) {
        if(htmlUrl == null) {
            return null;
        }

        // Inline base64 content and bundled asset URLs pass through unchanged. Every other value,
        // including a full http URL, is prefixed with baseUrl.
        if (htmlUrl.startsWith("base64:") || htmlUrl.startsWith("file:///android_asset")) {
            return htmlUrl;
        }
        return baseUrl + htmlUrl;
    }

    public static Locale getSystemLocale() {
        // Resources.getSystem reflects the device setting, not a locale overridden for this app.
        // From N the first preferred locale is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return Resources.getSystem().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            return Resources.getSystem().getConfiguration().locale;
        }
    }

    /**
     * Check whether the creator library is available or not.
     * @return boolean which is response of check
     */
    public static boolean isCreatorAvailable() {
        try {
            // The optional creator library is detected by class name at runtime, so this string
            // must match that class exactly.
            Class.forName("is.leap.android.creator.LeapCreator");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Check whether Assist type is one of simple assists
     * @return boolean which is response of check
     */
    public static boolean isSimpleAssistType(String type, boolean highlightAnchor) {
        // A tooltip counts as simple only while its anchor is not highlighted.
        boolean isTooltipAndHighlightDisabled = "TOOLTIP".equals(type) && !highlightAnchor;
        return isTooltipAndHighlightDisabled
                || "BEACON".equals(type)
                || "LABEL".equals(type)
                || "FINGER_RIPPLE".equals(type);
    }

    /**
     * This is a superset of isSimpleAssistType. It also accepts a highlighted tooltip that
     * dismisses on anchor click, and HIGHLIGHT_WITH_DESC when it dismisses on anchor click. A
     * highlighted tooltip that does not dismiss on anchor click is in neither set, and a null type
     * gives false.
     */
    public static boolean isHighlightAssistType(String assistType, boolean highlightAnchor, boolean dismissOnAnchorClick) {
        boolean isTooltipAndAnchorDismissible = "TOOLTIP".equals(assistType)
                && dismissOnAnchorClick
                && highlightAnchor;
        boolean isTooltipAndHighlightDisabled = "TOOLTIP".equals(assistType) && !highlightAnchor;
        boolean isHighlightWithDesc = "HIGHLIGHT_WITH_DESC".equals(assistType) && dismissOnAnchorClick;
        return isTooltipAndAnchorDismissible
                || isTooltipAndHighlightDisabled
                || isHighlightWithDesc
                || "BEACON".equals(assistType)
                || "LABEL".equals(assistType)
                || "FINGER_RIPPLE".equals(assistType);
    }
}

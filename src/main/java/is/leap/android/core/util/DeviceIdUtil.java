/*
 * Static helpers for device and app data: views held by weak references, screen geometry, decoding
 * of Base64 and gzip payloads, package version data, random IDs and UTC timestamps. The methods do
 * not share state. decodeAndDecompressAll chains decodeBase64 into decompress for each entry in a
 * list.
 */
package is.leap.android.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import is.leap.android.core.CoreLogger;

import org.json.JSONArray;

public class DeviceIdUtil {

    public static View getView(WeakReference<View> viewRef) {
        return (viewRef == null) ? null : viewRef.get();
    }

    public static WebView getWebView(WeakReference<WebView> webViewRef) {
        return (webViewRef == null) ? null : webViewRef.get();
    }

    /**
     * Builds the view's bounds in screen coordinates from its on-screen top-left corner plus its
     * current width and height.
     */
    public static Rect getViewRect(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
    }

    /**
    This computes and returns the actual orientation independent screen dimensions.
     But this doesn't take cutout height into account. Check for cutout dimensions separately
     if required.
    */
    public static Point getScreenSize(Context context){
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        final Point point = new Point();
        if(windowManager != null){
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics currentMetrics = new DisplayMetrics();
            display.getMetrics(currentMetrics);

            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);

            //Assume device is portrait unless proven otherwise.
            boolean isDevicePortrait = true;
            // Starts from the app's usable area, which can be smaller than the physical display
            // because of system bars.
            point.x = currentMetrics.widthPixels;
            point.y = currentMetrics.heightPixels;

            //A width not smaller than the height means the device is in landscape.
            if(point.x >= point.y){
                isDevicePortrait = false;
            }

            if(!isDevicePortrait){
                //Convert the landscape metrics to portrait dimensions.
                int heightDiff = realMetrics.heightPixels - currentMetrics.heightPixels;
                int originalX = point.x;
                point.x = point.y + heightDiff;
                point.y = originalX - heightDiff;
            }
        }
        //ToDo : Handle Cutout.
        return point;
    }

    public static String toJsonArray(List<String> stringList){
        if((stringList == null) || (stringList.isEmpty())) { return null; }

        JSONArray jsonArray = new JSONArray();
        for(String item : stringList){
            jsonArray.put(item);
        }

        return jsonArray.toString();
    }

    public static String bytesToString(byte[] bytes){
        // Null or empty input gives an empty string rather than null.
        if((bytes == null) || (bytes.length == 0)) { return ""; }

        String text = "";
        try {
            text = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //No action. This shouldn't happen.
        }
        return text;
    }

    /**
     * Each entry is Base64-decoded and then gunzipped; entries that fail to decompress or are
     * empty become null in place, so indexes still match the input.
     */
    public static List<String> decodeAndDecompressAll(List<String> base64EncodedList){
        if((base64EncodedList == null) || (base64EncodedList.isEmpty())) { return null; }

        List<String> decodedList = new ArrayList<>();
        for(String base64Encoded : base64EncodedList){
            decodedList.add(DeviceIdUtil.decompress(DeviceIdUtil.decodeBase64(base64Encoded)));
        }
        return decodedList;
    }

    public static byte[] decodeBase64(String base64Encoded){
        if((base64Encoded == null) || (base64Encoded.isEmpty())) { return null; }

        // Base64.DEFAULT accepts input wrapped with line breaks.
        return Base64.decode(base64Encoded, Base64.DEFAULT);
    }

    /**
     * Inflates gzip data and reads it as UTF-8 text; an I/O error or an argument error is logged
     * and gives null.
     */
    public static String decompress(byte[] compressed) {
        String decompressed = null;
        if(compressed == null){
            return decompressed;
        }

        ByteArrayInputStream bis = null;
        GZIPInputStream          gis = null;
        InputStreamReader        isr = null;
        StringWriter stringWriter = null;
        try {
            bis = new ByteArrayInputStream(compressed);
            gis = new GZIPInputStream(bis);
            isr = new InputStreamReader(gis, StandardCharsets.UTF_8);
            stringWriter = new StringWriter();

            char[] buffer = new char[1024];
            // Reads 1024-char chunks until read returns -1 at the end of the stream.
            for (int length = 0; (length = isr.read(buffer)) > 0; ) {
                stringWriter.write(buffer, 0, length);
            }
            decompressed = stringWriter.toString();
            bis.close();
            gis.close();
            isr.close();
            stringWriter.close();
        }
        catch (IOException e) {
            CoreLogger.logError("AppUtils : decompress() : IOException : " + e.getMessage());
            return null;
        }
        catch (IllegalArgumentException e){
            CoreLogger.logError("AppUtils : decompress() : IllegalArgumentException : " + e.getMessage());
            return null;
        }finally {
            // Closes the streams again on every path, including after exceptions; closing an
            // already closed stream of these types has no effect.
            try {
                if (bis != null) {
                    bis.close();
                }
                if (gis != null) {
                    gis.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (stringWriter != null) {
                    stringWriter.close();
                }

            } catch (IOException e){
                CoreLogger.logError("AppUtils : decompress() : IOException(while closing stream) : " + e.getMessage());
            }
        }
        return decompressed;
    }

    public static boolean isDebuggable(Context context){
        // True when the app's installed ApplicationInfo has the debuggable flag set.
        return (0 != ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if(packageManager == null){
                return null;
            }
            // Flags 0 requests only the basic package data, with no activities, permissions or
            // signatures.
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            CoreLogger.logError(e.getMessage());
        }
        return null;
    }

    public static String getVersionCode(PackageInfo packageInfo) {
        // On API 28 and above the long version code is used, which also carries the major version
        // bits; older releases read the int field.
        return String.valueOf((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ?
                packageInfo.getLongVersionCode() : packageInfo.versionCode);
    }

    public static String generateUuid(){
        // Concatenating with "" gives the UUID's standard hyphenated text form.
        return UUID.randomUUID() + "";
    }

    /**
     * @param date : optional. if null will be current time.
     * @return greenwich standard timestamp (ISO 8601) in format yyyy-MM-dd'T'HH:mm:ss'Z'.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                Locale.ENGLISH);
        // The GMT zone makes the literal 'Z' suffix correct; a new formatter is built on each call
        // because SimpleDateFormat is not thread-safe.
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        if(date == null){
            return dateFormatGmt.format(new Date());
        }
        return dateFormatGmt.format(date);
    }
}

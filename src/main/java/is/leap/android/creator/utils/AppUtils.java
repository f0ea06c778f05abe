/*
 * Static helpers used across the SDK. They convert dp to pixels, measure the screen through an
 * activity's window display, and start background handler threads. They also read package and
 * debug info, detect tablet and landscape, parse a cluster prefix from an API key, and format GMT
 * timestamps. Screen helpers given a null activity return 0 or an empty rect.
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
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import is.leap.android.creator.LeapCreatorInternal;
import is.leap.android.creator.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {

	/**
	 * The cast truncates toward zero; for example, 3dp at density 0.75 is 2.25 and becomes 2.
	 */
	public static int dpToPxInt(Context context, float dp) {
		Resources r = context.getResources();
		float px = dp * r.getDisplayMetrics().density;
		return (int) px;
	}

	/**
	 * Measures the activity currently held by LeapCreatorInternal, and gives 0 when none is set.
	 */
	public static int getScreenWidth(){
		return getScreenWidth(LeapCreatorInternal.getCurrentActivity());
	}

	public static int getScreenHeight(){
		return getScreenHeight(LeapCreatorInternal.getCurrentActivity());
	}

	public static int getScreenWidth(Activity currentActivity) {
		if(currentActivity == null) return 0;
		Rect rectSize = getScreenBoundWithoutNav(currentActivity);
		return rectSize.width();
	}

	/**
	 * The rect stays all zeros when the activity is null.
	 */
	public static Rect getScreenBoundWithoutNav(Activity currentActivity) {
		Rect rectSize = new Rect();
		if(currentActivity == null) return rectSize;
		currentActivity.getWindowManager().getDefaultDisplay().getRectSize(rectSize);
		return rectSize;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static int getScreenHeight(Activity currentActivity) {
		if(currentActivity == null) return 0;
		int navBarHeight = getNavBarHeight(currentActivity);
		Rect rectSize = getScreenBoundWithoutNav(currentActivity);
		return rectSize.bottom + navBarHeight;
	}

	// Difference between the real display height and the usable height
	private static int getNavBarHeight(Activity currentActivity) {
		DisplayMetrics metrics = new DisplayMetrics();

		currentActivity.getWindowManager()
				.getDefaultDisplay()
				.getMetrics(metrics);

		// The value is copied out before the same metrics object is overwritten by getRealMetrics
		// below.
		int usableHeight = metrics.heightPixels;
		currentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

		int realHeight = metrics.heightPixels;
		// abs keeps the result non-negative whichever height is larger.
		return Math.abs(realHeight - usableHeight);
	}

	/**
	 * Meant for a thread from getHandlerThread, which is already started, so getLooper has a
	 * looper to return.
	 */
	public static Handler getHandler(HandlerThread handlerThread) {
		return new Handler(handlerThread.getLooper());
	}

	public static HandlerThread getHandlerThread(String threadName) {
		HandlerThread handlerThread = new HandlerThread(threadName);
		// Started before it is returned; the caller owns the thread and is responsible for
		// quitting it.
		handlerThread.start();
		return handlerThread;
	}

	/**
	 * Returns null either when there is no PackageManager or when the own package name is not
	 * found; flags 0 requests no extra data.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		try {
			PackageManager packageManager = context.getPackageManager();
			if(packageManager == null){
				return null;
			}
			return packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

    public static long getAppVersionCode(PackageInfo packageInfo){
	    if(packageInfo == null){
	        return -1;
        }

	    // -1 signals a missing PackageInfo; API 28 and up use the long version code, and older
	    // versions use the int field.
	    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

	public static boolean isAppDebuggable(Context context) {
		return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	/**
	 * Detects the optional library at runtime by loading a class by name, so there is no
	 * compile-time dependency on it.
	 */
	public static boolean isLeapAUILibPresent() {
		boolean isLibAvailable = false;
		try {
			Class.forName("is.leap.android.aui.Leap");
			isLibAvailable = true;
		} catch (ClassNotFoundException e) { }
		return isLibAvailable;
	}

	/**
	 * Sends an ACTION_VIEW intent for the parsed URI, so whichever app handles that URI opens it.
	 */
	public static void openInBrowser(Activity activity, String uri){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(uri));

		activity.startActivity(browserIntent);
	}

	public static void changeViewVisibility(View view,int visibility){
		view.setVisibility(visibility);
	}

	public static boolean isTablet(Context context){
		// The boolean resource can differ per resource qualifiers; a null context counts as not a
		// tablet, so getDeviceType returns "PHONE".
		return context != null && context.getResources().getBoolean(R.bool.leapTabletCheck);
	}

	public static String getDeviceType(Context context) {
		return (isTablet(context)) ? "TABLET" : "PHONE";
	}

	@SuppressWarnings("deprecation")
	public static boolean isLandscape(Context context) {
		if(context == null){
			return false;
		}

		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display == null){
			return false;
		}

		Point size = new Point();

		display.getSize(size);

		// A square display (x equal to y) counts as landscape.
		return  size.x >= size.y;
	}

	/**
	 * Any colon marks a cluster prefix; apiKey must be non-null.
	 */
	public static boolean isApiKeyWithClusterPrefix(String apiKey) {
		return apiKey.contains(":");
	}

	/**
	 * Returns the text before the first colon, so "eu:abc:def" gives "eu"; it returns null when
	 * there is no colon.
	 */
	public static String getClusterPrefix(String apiKey) {
		if(isApiKeyWithClusterPrefix(apiKey)) {
			String[] splitStr = apiKey.split(":");
			return splitStr[0];
		}

		return null;
	}

	public static boolean isLeapActivity(Activity activity){
		if(activity == null){
			return false;
		}

		String canonicalName = activity.getClass().getCanonicalName();
        // True only for activities whose class lives in this SDK's own UI package; anonymous and
        // local classes have no canonical name and give false.
        return canonicalName != null && canonicalName.startsWith("is.leap.android.creator.ui");
	}

	/**
	 * Usable height only, unlike getScreenHeight, which adds the navigation bar difference.
	 */
	public static int getScreenHeightWithoutNavBar(Activity currentActivity) {
		if(currentActivity == null) return 0;
		Rect rectSize = getScreenBoundWithoutNav(currentActivity);
		return rectSize.height();
	}

	/**
	 * Always formats in GMT with English symbols, and a null date means the current time.
	 */
	public static String getTimestamp(Date date, String format) {
		SimpleDateFormat timestampFormat = new SimpleDateFormat(format, Locale.ENGLISH);
		timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		if(date == null) {
			return timestampFormat.format(new Date());
		} else {
			return timestampFormat.format(date);
		}
	}

	public static String getTimestampInSec(Date date) {
		return getTimestamp(date, "yyyy-MM-dd'T'HH:mm:ss'Z'");
	}

	public static String getTimestampInMillis(Date date) {
		// Milliseconds follow a colon here, e.g. "...T10:15:30:123Z", whereas
		// getTimestampInMilliseconds uses a dot.
		return getTimestamp(date, "yyyy-MM-dd'T'HH:mm:ss:SSS'Z'");
	}

	/**
	 * Unlike getTimestamp, there is no current-time fallback, so date must be non-null.
	 */
	public static String getTimestampInMilliseconds(Date date) {
		SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
		timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		return timestampFormat.format(date);
	}
}

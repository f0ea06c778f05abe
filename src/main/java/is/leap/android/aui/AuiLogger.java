package is.leap.android.aui;

import android.util.Log;

/**
 * Log output of the UI module under one tag.
 */
public class AuiLogger {
    private static final String TAG = "LeapAUI";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}

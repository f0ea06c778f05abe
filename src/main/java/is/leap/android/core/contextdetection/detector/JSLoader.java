/*
 * Runs JavaScript in a WebView on the main thread and turns a function's result into a JSONObject
 * for the listener. loadScript posts to the main thread and drops web views that skipWebView
 * rejects. loadAndEvaluate then loads the url, calls the named function and hands any valid result
 * to dispatchValue, which parses it on the background executor or on the callback's thread.
 * evaluateScript only posts a script and ignores its result. The listener can be nulled by
 * clearListener at any time, so each notification rereads it.
 */
package is.leap.android.core.contextdetection.detector;

import android.annotation.SuppressLint;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;

import org.json.JSONException;
import org.json.JSONObject;

public class JSLoader {
    /**
     * Supplies the main thread for all WebView calls and the background thread for optional result
     * parsing.
     */
    public final AppExecutors appExecutors;

    public JSListener listener;

    public JSLoader(JSListener listener, AppExecutors appExecutors) {
        this.listener = listener;
        this.appExecutors = appExecutors;
    }

    /**
     * Used to discard any JS attempted to be evaluated against web views identified to be problematic.
     *
     * @return true if the web view is to be skipped.
     */
    public static boolean skipWebView(WebView webView) {
        // A WebView with no page loaded yet reports a null or empty URL, so it is skipped too.
        if (webView == null) return true;

        final String url = webView.getUrl();
        if (url == null || url.isEmpty()) return true;

        // getCanonicalName returns null for anonymous and local classes, so such web views are
        // also skipped.
        final String canonicalName = webView.getClass().getCanonicalName();
        // Ad web views are skipped.
        return canonicalName == null || canonicalName.startsWith("com.google.android.gms.ads.internal.webview");
    }

    public synchronized void evaluateScript(final WebView webView, final String script) {
        postEvaluate(webView, script);
    }

    public synchronized void loadScript(final WebView webView,
                                        final String url,
                                        final String jsFunction,
                                        final boolean outputOnBgThread) {
        appExecutors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (skipWebView(webView))
                        return;

                    // Exceptions on the main thread are reported here instead of escaping the
                    // posted Runnable.
                    loadAndEvaluate(webView, url, jsFunction, outputOnBgThread);
                } catch (Exception e) {
                    LeapCoreInternal.sendGracefullyHandledCrashDetails(e, "Error in JSLoader:loadScript:mainThread:run");
                }
            }
        });

    }

    /**
     * Removes the external listener reference.
     */
    public void clearListener() {
        listener = null;
    }

    public final synchronized void postEvaluate(final WebView webView, final String script) {
        appExecutors.mainThread().post(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                // The result callback is null, so nothing from this path reaches the listener.
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * For a url such as "javascript:getMatchedIds = function(){…}" and function "getMatchedIds",
     * loading defines the function and "getMatchedIds();" is then evaluated. With no function name
     * only the load happens.
     */
    public final void loadAndEvaluate(final WebView webView,
                                      final String script,
                                      final String function,
                                      final boolean outputOnBgThread) {

        // 1. Load js.
        webView.loadUrl(script);

        // 2. check for function
        if (function == null || function.isEmpty()) return;

        // 3. Wait for callback with evaluated value.
        webView.evaluateJavascript(function + "();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // 4. Discard null evaluations.
                if (!JSMaker.isValidValue(value))
                    return;

                // Null, empty and "null" results were dropped above, so only non-empty results are
                // parsed.
                dispatchValue(value, outputOnBgThread, webView);
            }
        });
    }

    public final void dispatchValue(final String value,
                                    final boolean outputOnBgThread,
                                    final WebView webView) {
        if (outputOnBgThread) {
            appExecutors.bgThread().post(new Runnable() {
                @Override
                public void run() {
                    parseAndNotify(value);
                }
            });

        } else {
            parseAndNotify(value);
        }
    }

    /**
     * Text that is not a JSON object, such as "[1]", still notifies the listener, with null.
     */
    public final void parseAndNotify(String value) {
        try {
            final JSONObject valueObj = new JSONObject(value);
            // Read once into a local so the null check and the call use the same reference.
            final JSListener listener = this.listener;
            if (listener != null) listener.onValueReceived(valueObj);
        } catch (JSONException e) {
            final JSListener listener = this.listener;
            if (listener != null) listener.onValueReceived(null);
        }
    }

    public interface JSListener {
        void onValueReceived(final JSONObject value);
    }
}

/*
 * Runs JavaScript in a WebView, always on the main thread. evaluate posts a script with no result
 * handling. loadScript skips missing, blank-URL and ad WebViews, loads the URL and, if a function
 * name is given, calls it and parses its result as JSON. A parsed object, or null when parsing
 * fails, goes to the listener either on the background thread when async is set or directly in the
 * WebView callback otherwise.
 */
package is.leap.android.core.contextdetection.detector;

import android.annotation.SuppressLint;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import is.leap.android.core.AppExecutors;

import org.json.JSONException;
import org.json.JSONObject;

public class JSLoader
{
    private JSListener listener;
    private final AppExecutors executors; //Injectable

    public JSLoader(
            JSListener listener,
            AppExecutors executors
    ) {
        this.listener = listener;
        this.executors = executors;
    }

    private synchronized void evaluateScript(WebView webView, String js) {
        executors.mainThread().post(new Runnable() {
            @SuppressLint("NewApi")
            public void run() {
                // Requires API 19
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Returns true, meaning skip, for a null WebView, a null or empty URL, a class with no
     * canonical name (such as an anonymous subclass), or a class in the Google ads webview
     * package.
     */
    private static boolean isAdWebView(WebView webView)
    {
        if (webView == null) {
            return true;
        }

        String url = webView.getUrl();

        if (url == null || url.isEmpty()) {
            return true;
        }

        String canonicalName = webView.getClass().getCanonicalName();

        if (canonicalName == null) {
            return true;
        }

        return canonicalName.startsWith("com.google.android.gms.ads.internal.webview");
    }

    private void loadAndEvaluate(
            final WebView webView,
            String url,
            final String fn,
            final boolean async
    ) {
        webView.loadUrl(url);

        if (fn != null && !fn.isEmpty()) {
            // The call is built as fn followed by "();", so fn must name a zero-argument function
            // that exists in the page when this is evaluated. The call is issued right after
            // loadUrl.
            webView.evaluateJavascript(fn + "();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    // Empty results and the literal string "null" are dropped, so the listener is
                    // not called for them at all.
                    if (!JSMaker.isValidValue(value)) {
                        return;
                    }

                    dispatchValue(value, async, webView);
                }
            });
        }
    }

    private void dispatchValue(
            final String value,
            final boolean async,
            WebView webView
    ) {
        if (async) {
            executors.bgThread().post(new Runnable() {
                @Override
                public void run() {
                    parseAndNotify(value);
                }
            });
        } else {
            parseAndNotify(value);
        }
    }

    private void parseAndNotify(String json) {
        // The listener is read once, so a clearListener call on another thread cannot null it
        // between the check and the call.
        JSListener current = listener;
        try {
            JSONObject object = new JSONObject(json);

            if (current != null) {
                current.onValueReceived(object);
            }
        } catch (JSONException e) {
            // Output that is not a JSON object is still reported, as null, so the listener can
            // tell a failed parse from no call.
            if (current != null) {
                current.onValueReceived(null);
            }
        }
    }

    public synchronized void evaluate(WebView webView, String js) {
        evaluateScript(webView, js);
    }

    public synchronized void loadScript(
            final WebView webView,
            final String url,
            final String fn,
            final boolean async
    ) {
        executors.mainThread().post(new Runnable() {
            public void run() {
                // Skip missing, blank-URL and ad WebViews
                if (isAdWebView(webView)) {
                    return;
                }

                loadAndEvaluate(webView, url, fn, async);
            }
        });
    }

    public void clearListener() {
        listener = null;
    }

    public interface JSListener {
        void onValueReceived(JSONObject object);
    }
}

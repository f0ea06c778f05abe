/*
 * Runs JavaScript in a WebView on the main thread through AppExecutors. The two-argument
 * loadScript evaluates a script and ignores the result. The four-argument loadScript first checks
 * the web view, then loads the script with loadUrl and calls the named function. That function's
 * result is parsed as JSON for the JSListener, on the background thread when asked. reset() drops
 * the listener, so later results are parsed but delivered nowhere.
 */
package is.leap.android.core.contextdetection.detector;

import android.annotation.SuppressLint;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import is.leap.android.core.AppExecutors;

import org.json.JSONException;
import org.json.JSONObject;

public class JSLoader {
    private JSListener jsListener;
    private final AppExecutors appExecutors;
    /**
     * Class-name prefix of web views that invalidWebView rejects.
     */
    private static final String GOOGLE_ADS_WEB_VIEW = "com.google.android.gms.ads.internal.webview";

    public JSLoader(JSListener jsListener, AppExecutors appExecutors) {
        this.jsListener = jsListener;
        this.appExecutors = appExecutors;
    }

    public synchronized void loadScript(final WebView webView, String script) {
        loadEventScript(webView, script);
    }

    /**
     * WebView methods must run on the UI thread, hence the post. This path skips invalidWebView
     * and gets no result.
     */
    private synchronized void loadEventScript(final WebView webView, final String script) {
        appExecutors.mainThread().post(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Also rejects anonymous or local WebView subclasses, since getCanonicalName returns null for
     * them.
     */
    private static boolean invalidWebView(WebView webView) {
        // valid web view should not be null
        if (webView == null) {
            return true;
        }
        String webViewUrl = webView.getUrl();
        // valid webview should have a non-empty url.
        if (webViewUrl == null ||  webViewUrl.isEmpty()) {
            return true;
        }
        String webViewClassName = webView.getClass().getCanonicalName();
        // valid webview's class name should also not start with "com.google.android.gms.ads.internal.webview"
        return (webViewClassName == null || webViewClassName.startsWith(GOOGLE_ADS_WEB_VIEW));
    }

    private void loadJS(final WebView webView, final String script, String functionName, final boolean outputOnBgThread) {
        // the script is loaded first, then the named function is evaluated
        webView.loadUrl(script);

        if(functionName==null || functionName.isEmpty()){
            return;
        }
        // Calls the function with no arguments; results JSMaker.isJsValueValid rejects are dropped
        // without reaching the listener.
        webView.evaluateJavascript(functionName + "();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (!JSMaker.isJsValueValid(value)) {
                    return;
                }
                onValueReceived(value, outputOnBgThread, webView);
            }
        });

    }

    /**
     * When outputOnBgThread is false, parsing runs on the thread that delivered the
     * evaluateJavascript callback.
     */
    private void onValueReceived(final String value, boolean outputOnBgThread, WebView webView) {
        // the JS value is processed and converted to JSONObject
        if (outputOnBgThread) {
            appExecutors.bgThread().post(new Runnable() {
                @Override
                public void run() {
                    processValue(value);
                }
            });
        } else {
            processValue(value);
        }
    }

    /**
     * The listener is read once so a reset() in between cannot change it mid-call. A parse failure
     * still calls the listener, with null.
     */
    private void processValue(String value) {
        JSListener listener = jsListener;
        JSONObject valueObj;
        try {
            valueObj = new JSONObject(value);
            if (listener != null) {
                listener.onValueReceived(valueObj);
            }
        } catch (JSONException e) {
            if (listener != null) {
                listener.onValueReceived(null);
            }
        }
    }

    /**
     * The web view is checked inside the posted task, so its URL is read at run time on the main
     * thread.
     */
    public synchronized void loadScript(final WebView webView, final String script, final String functionName,
                                        final boolean outputOnBgThread) {
        appExecutors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                if (invalidWebView(webView)) {
                    return;
                }
                loadJS(webView, script, functionName, outputOnBgThread);
            }
        });
    }

    public void reset() {
        jsListener = null;
    }

    public interface JSListener {
        void onValueReceived(JSONObject valueObj);
    }
}

/*
 * Runs JavaScript in a WebView on the handler from AppExecutors.mainThread() and passes results
 * back as JSON to a JSListener. The four-argument loadScript posts a runnable to that handler. The
 * runnable skips ignored WebViews, loads the script with loadUrl, then calls the named function
 * with evaluateJavascript. The returned string is parsed in notifyListener, either inside the
 * callback or after a hop to the bgThread handler. The listener field is shared state, and reset()
 * clears it so that later results are dropped.
 */
package is.leap.android.core.bridge.js;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.LeapCoreInternal;

import org.json.JSONException;
import org.json.JSONObject;

public class JSLoader {

    public final AppExecutors appExecutors;
    public JSListener listener;

    public JSLoader(JSListener listener, AppExecutors appExecutors) {
        this.listener = listener;
        this.appExecutors = appExecutors;
    }

    /**
     * Returns true for a null view, a view with no URL yet, a class with no canonical name
     * (anonymous or local classes), or a class under the ads webview package.
     */
    public static boolean isWebViewIgnored(WebView view) {
        if(view == null){
            return true;
        }
        String webViewUrl = view.getUrl();
        if(webViewUrl == null || webViewUrl.isEmpty()){
            return true;
        }
        String webViewClassName = view.getClass().getCanonicalName();
        return webViewClassName == null ||
                webViewClassName.startsWith("com.google.android.gms.ads.internal.webview");
    }

    /**
     * No callback is given, so the result of evaluateJavascript is discarded.
     */
    public synchronized void loadScript(final WebView webView, final String script) {
        ((Handler) appExecutors.mainThread()).post(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    public synchronized void loadScript(final WebView webView, final String script, final String functionName,
                                        final boolean outputOnBgThread) {
        ((Handler) appExecutors.mainThread()).post(new Runnable() {
            @Override
            public void run() {
                try{
                    // The check runs inside the posted runnable, so the URL is read just before
                    // the script runs rather than when it was queued.
                    if(isWebViewIgnored(webView)){
                        return;
                    }
                    loadPageAndEvaluate(webView, script, functionName, outputOnBgThread);
                } catch (Exception e2){
                    LeapCoreInternal.sendGracefullyHandledCrashDetails(e2, "Error in JSLoader:loadScript:mainThread:run");
                }
            }
        });
    }

    public void reset() {
        this.listener = null;
    }

    public final void loadPageAndEvaluate(final WebView webView, final String script, final String functionName,
                                          final boolean outputOnBgThread) {
        // The script is a javascript: URL that defines the function, and evaluating functionName
        // followed by "();" then calls it. With no functionName the script is only loaded, and
        // nothing reaches the listener.
        webView.loadUrl(script);
        if (functionName == null || functionName.isEmpty()) {
            return;
        }
        webView.evaluateJavascript(functionName + JSMaker.DELIMITER_FUNC, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if(!JSMaker.isJsValueValid(value)){
                    return;
                }
                handleValue(value, outputOnBgThread, webView);
            }
        });
    }

    public final void handleValue(final String value, final boolean outputOnBgThread, final WebView webView) {

        // When this is true, JSON parsing and the listener call run on the bgThread handler
        // instead of the evaluateJavascript callback thread.
        if (outputOnBgThread) {
            ((Handler) appExecutors.bgThread()).post(new Runnable() {
                @Override
                public void run() {
                    notifyListener(value);
                }
            });

        }else{
            notifyListener(value);
        }
    }

    public final void notifyListener(final String value) {
        try {
            JSONObject jsonResponse = new JSONObject(value);
            // The listener is read into a local once, so a reset() between the null check and the
            // call cannot cause a NullPointerException.
            final JSListener curListener = listener;
            if (curListener != null) {
                curListener.onValueReceived(jsonResponse);
            }
        } catch (JSONException exception) {
            // Output that cannot be parsed is reported as a null response rather than dropped.
            final JSListener curListener = listener;
            if (curListener != null) {
                curListener.onValueReceived(null);
            }
        }
    }

    public interface JSListener {
        void onValueReceived(JSONObject jsonResponse);
    }
}

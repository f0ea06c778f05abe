package is.leap.android.aui.f.m;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;

/**
 * The web view of assists and of the floating icon. Content the core has already downloaded is
 * served from disk: loadUrl takes a map from content URL to local file path, and a request for a
 * mapped URL whose file exists is answered from that file.
 */
public class LeapWebView extends WebView {
    private Map<String, String> fileUriMap;
    private boolean scrollEnabled = true;

    public LeapWebView(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setWebViewClient(new LocalFileClient());
    }

    /**
     * @param fileUriMap content URL (or its path relative to the content base URL) to local file
     *                   path; null, or a null path, loads from the network.
     */
    public void loadUrl(String url, Map<String, String> fileUriMap) {
        this.fileUriMap = fileUriMap;
        if (url == null) return;
        loadUrl(url);
    }

    public void resize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        setLayoutParams(params);
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
        setOverScrollMode(enabled ? OVER_SCROLL_IF_CONTENT_SCROLLS : OVER_SCROLL_NEVER);
    }

    public void setZoomEnabled(boolean enabled) {
        getSettings().setSupportZoom(enabled);
        getSettings().setBuiltInZoomControls(enabled);
        getSettings().setDisplayZoomControls(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With scrolling off, drags are swallowed while taps still reach the page.
        if (!scrollEnabled && event.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (!scrollEnabled) return;
        super.scrollTo(x, y);
    }

    String findLocalPath(String url) {
        Map<String, String> map = fileUriMap;
        if (map == null || url == null) return null;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String path = entry.getValue();
            if (key == null || path == null) continue;
            if (url.equals(key) || url.endsWith(key)) {
                if (path.startsWith("file://")) path = path.substring("file://".length());
                if (new File(path).isFile()) return path;
            }
        }
        return null;
    }

    private class LocalFileClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse response = serve(request.getUrl().toString());
            return response != null ? response : super.shouldInterceptRequest(view, request);
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse response = serve(url);
            return response != null ? response : super.shouldInterceptRequest(view, url);
        }

        private WebResourceResponse serve(String url) {
            String path = findLocalPath(url);
            if (path == null) return null;
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            String mimeType = extension == null ? null
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            if (mimeType == null) mimeType = "text/html";
            try {
                return new WebResourceResponse(mimeType, "UTF-8", new FileInputStream(path));
            } catch (FileNotFoundException e) {
                return null;
            }
        }
    }
}

package is.leap.example;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import is.leap.android.core.LeapCore;
import is.leap.android.core.R;

/** The host's screen: a title, a button and a web view that the example project's config names. */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.example_activity);
        WebView webView = findViewById(R.id.example_webview);
        LeapCore.enableWeb(webView);
        webView.loadData("<html><body><p id='example_web_text'>Welcome</p></body></html>", "text/html", "UTF-8");
    }
}

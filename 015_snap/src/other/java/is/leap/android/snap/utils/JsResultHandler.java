/*
 * Receives what evaluateJavascript returns for a WebView's hierarchy script and stores the decoded
 * JSON text on the fetcher's ViewLayout. It works with ViewHierarchyCapture's static counters:
 * each result lowers the pending WebView count. When the count reaches zero while a capture is
 * pending, the fetcher's finish listener receives the hierarchy and the pending flag is cleared.
 */
package is.leap.android.snap.utils;

import android.util.JsonReader;
import android.util.JsonToken;
import android.webkit.ValueCallback;

import java.io.IOException;
import java.io.StringReader;

class JsResultHandler implements ValueCallback<String> {
    final JsHierarchyFetcher fetcher;

    JsResultHandler(JsHierarchyFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Fallback decoding, used only when JsonReader throws: it applies a fixed series of literal
     * text replacements to the raw value.
     */
    private String unescapeJs(String jsonString){
        jsonString = jsonString.replace("\\u003C","<");
        jsonString = jsonString.replace("\\\"","\"");
        jsonString = jsonString.replace("\\\\","\\");
        jsonString = jsonString.replace("\\'","'");
        jsonString = jsonString.replace("\\'","'");
        jsonString = jsonString.replace("\\","");
        jsonString = jsonString.replace("\\b","\b");
        jsonString = jsonString.replace("\\n","\n");
        jsonString = jsonString.replace("\\t","\t");
        jsonString = jsonString.replace("\\f","\f");
        jsonString = jsonString.replace("\\r","\r");
        return jsonString;
    }

    @Override
    public void onReceiveValue(String rawWebViewHierarchy) {
        // The count is lowered before any parsing, so a result that fails to decode still counts
        // as answered.
        ViewHierarchyCapture.pendingWebViewCount--;
        JsonReader jsonStringReader = new JsonReader(new StringReader(rawWebViewHierarchy));
        jsonStringReader.setLenient(true);
        try {
            // evaluateJavascript hands back a JSON literal, and because the script returns
            // JSON.stringify output, a normal result is a quoted string that nextString unescapes
            // into plain JSON text. A NULL token or any other token type leaves webViewJson
            // unchanged.
            if(jsonStringReader.peek() != JsonToken.NULL){
                if(jsonStringReader.peek() == JsonToken.STRING){
                    String parsedString = jsonStringReader.nextString();
                    fetcher.layoutInfo.webViewJson = parsedString;
                }
            }
        }
        catch (IOException e){
            fetcher.layoutInfo.webViewJson = unescapeJs(rawWebViewHierarchy);
        }
        finally {
            try{
                jsonStringReader.close();
            }
            catch (IOException e){
                fetcher.layoutInfo.webViewJson = unescapeJs(rawWebViewHierarchy);
            }

        }
        // This check matches the one in captureHierarchy, so whichever side sees the count at zero
        // fires the listener and clears the flag.
        if(ViewHierarchyCapture.hasPendingCapture && ViewHierarchyCapture.pendingWebViewCount == 0){
            if(fetcher.finishListener != null)
                fetcher.finishListener.onHierarchyCaptured(fetcher.hierarchy);
            ViewHierarchyCapture.hasPendingCapture = false;
        }
    }
}

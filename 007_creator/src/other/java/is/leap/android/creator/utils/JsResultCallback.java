/*
 * Receives the string evaluateJavascript returns for an EvaluateTask, stores the page's JSON on
 * that task's LayoutNode as webChildren, and lowers the shared pendingWebViewCount. When that
 * count reaches zero while a capture is marked in progress, it delivers the task's hierarchy to
 * the task's listener and ends the capture.
 */
package is.leap.android.creator.utils;

import android.util.JsonReader;
import android.util.JsonToken;
import android.webkit.ValueCallback;

import java.io.IOException;
import java.io.StringReader;

class JsResultCallback implements ValueCallback<String> {

    final EvaluateTask evaluateTask;
    JsResultCallback(EvaluateTask evaluateTask) {
        this.evaluateTask = evaluateTask;
    }

    private String unescapeJson(String inString) {
        String outString = inString.replace("\\u003C", "<");
        outString = outString.replace("\\\"", "\"");
        outString = outString.replace("\\\\", "\\");
        outString = outString.replace("\\\'", "\'");
        outString = outString.replace("\\'", "\'");
        outString = outString.replace("\\", "");
        outString = outString.replace("\\b", "\b");
        outString = outString.replace("\\n", "\n");
        outString = outString.replace("\\t", "\t");
        outString = outString.replace("\\f", "\f");
        outString = outString.replace("\\r", "\r");
        return outString;
    }

    public void parseResult(String jsonModel) {
        // The count is lowered before parsing, so a failed parse still lets the capture finish.
        // evaluateJavascript hands back the script's string as a JSON string literal, which the
        // lenient reader unquotes. Any other token, such as null, leaves webChildren as it was; a
        // read error falls back to unescapeJson.
        HierarchyBuilder.pendingWebViewCount--;
        JsonReader jr = new JsonReader(new StringReader(jsonModel));
        jr.setLenient(true);
        try {
            if (jr.peek() != JsonToken.NULL && jr.peek() == JsonToken.STRING) {
                evaluateTask.layoutInfo.webChildren = jr.nextString();
            }
        } catch (IOException exception) {
            evaluateTask.layoutInfo.webChildren = unescapeJson(jsonModel);
        } finally {
            try {
                jr.close();
            } catch (IOException exception) {
                evaluateTask.layoutInfo.webChildren = unescapeJson(jsonModel);
            }
        }

        if (HierarchyBuilder.isCapturing && HierarchyBuilder.pendingWebViewCount == 0) {
            if (evaluateTask.finishListener != null) {
                evaluateTask.finishListener.onResult(evaluateTask.hierarchy);
            }
            HierarchyBuilder.isCapturing = false;
        }
    }

    @Override
    public void onReceiveValue(String value) {
        parseResult(value);
    }
}

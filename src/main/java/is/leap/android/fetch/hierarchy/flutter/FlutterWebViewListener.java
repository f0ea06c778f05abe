/*
 * Callback for a finish-or-error outcome: onFinish carries no result, onError carries a message.
 */
package is.leap.android.fetch.hierarchy.flutter;

public interface FlutterWebViewListener {

    public void onFinish();

    public void onError(String message);
}

/*
 * Single-method callback interface with one no-argument notification, onFinished.
 */
package is.leap.android.aui.overlay.assist.listener;

public interface CompletionListener {
    void onFinished();
}

package is.leap.android.aui.ui.web;

/**
 * What an assist's web page can ask of its presenter, through LeapJavascriptInterface: report its
 * content size, dispatch an action, and read the values the page renders with.
 */
public interface WebContentCallbacks {
    void forceSize(int width, int height);

    void updateSize(int width, int height);

    void dispatchAction(String type, Object data);

    String getUrl();

    String getTitle();

    String getTag();

    String getLanguagesJson();

    String getBgColor();

    boolean isDismissing();
}

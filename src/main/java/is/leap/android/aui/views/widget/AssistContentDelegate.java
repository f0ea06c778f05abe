/*
 * Interface through which content text and enabled state are read and arbitrary values, content
 * size and position are passed in.
 */
package is.leap.android.aui.views.widget;

public interface AssistContentDelegate {
    String getActionLabel();

    String getFooter();

    String getMessage();

    String getSubtitle();

    String getTitle();

    boolean isEnabled();

    void putValue(String key, Object value);

    void setContentSize(int first, int second);

    void setPosition(int first, int second);
}

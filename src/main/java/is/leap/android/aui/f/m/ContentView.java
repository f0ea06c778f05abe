/*
 * Contract for an embedded content view: its colour, page URL, languages, readiness, events and
 * layout.
 */
package is.leap.android.aui.f.m;

public interface ContentView {
    String getBgColor();

    String getHtmlUrl();

    String getLanguagesJson();

    boolean isReady();

    void sendEvent(String str, Object obj);

    void setMargin(int i, int i2);

    void setSize(int width, int height);
}

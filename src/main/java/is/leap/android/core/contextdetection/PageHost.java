/*
 * Host for PageManager: receives page-change refreshes and supplies the shown-count host id.
 */
package is.leap.android.core.contextdetection;

public interface PageHost {
    void onPagesChanged();

    int getHostId();
}

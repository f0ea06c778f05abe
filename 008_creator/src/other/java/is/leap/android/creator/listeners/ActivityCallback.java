/*
 * Notified when an activity resumes, receiving it, and when one pauses.
 */
package is.leap.android.creator.listeners;

import android.app.Activity;

public interface ActivityCallback {
    void onActivityResume(Activity activity);

    void onActivityPause();
}

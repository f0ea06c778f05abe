/*
 * Callbacks for activity resume, pause and start, plus context refresh, discovery stop, flow stop
 * and raw events passed as strings.
 */
package is.leap.android.core.contextdetection;

import android.app.Activity;

public interface ContextLifecycleListener {
    void onActivityResume(Activity activity);
    
    void onActivityPause(Activity activity);
    
    void onActivityStart(Activity activity);
    
    void onContextRefresh();
    
    void onDiscoveryStop();
    
    void onEventRaw(String raw, String event);
    
    void onFlowStop();
}

package is.leap.android.core;

import android.webkit.WebView;

import is.leap.android.core.contextdetection.ViewClickListener;
import is.leap.android.core.data.model.LeapContext;

import java.util.Map;
import java.util.Set;

public class DetectionDispatcher {

  public final StaticDetector staticDetector;
  public final AsyncDetector asyncDetector;

  public DetectionDispatcher(
      ViewClickListener listener, AppExecutors executors) {
    this.staticDetector =
        new StaticDetector(listener);

    this.asyncDetector =
        new AsyncDetector(
            listener, executors);
  }

  /**
   * Async detection is used only when isAsync is set and the state holds no view (a web label).
   * Everything else goes to the static detector. Map values must be non-null.
   */
  public void dispatchDetections(
      Map<LeapContext, DetectionState> detections, boolean isAsync, WebView webView) {
    if (detections == null || detections.isEmpty()) return;

    Set<Map.Entry<LeapContext, DetectionState>> entries = detections.entrySet();

    for (Map.Entry<LeapContext, DetectionState> entry : entries) {
      LeapContext leapContext = entry.getKey();
      DetectionState state = entry.getValue();

      if (isAsync && state.getView() == null) {
        this.asyncDetector.registerContext(leapContext, state, webView);
      } else {
        this.staticDetector.attachClickTracking(leapContext, state);
      }
    }
  }

  /**
   * Resets both detectors, since either may hold state from earlier dispatches.
   */
  public void resetDetections(WebView webView) {
    this.staticDetector.reset();
    this.asyncDetector.unregister(webView);
  }
}

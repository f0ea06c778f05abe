package is.leap.android.aui.ui.assist.presenter;

import android.animation.Animator;

import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.data.model.WebContentAction;

import org.json.JSONObject;

class ActionAnimationListener extends AnimatorAdapter {
    final ActionRunnable runnable;

    ActionAnimationListener(ActionRunnable data) {
        this.runnable = data;
    }

    /**
     * Runs once the hide animation ends. The action must be a JSONObject or null; performAction
     * still gets null when there is none or build returns null. A survey page sends its answers as
     * the action's body list, which goes to the core's survey submit.
     */
    @Override
    public void onAnimationEnd(Animator state) {
        WebContentAction object = null;
        Object data = runnable.action;
        if (data != null) {
            object = WebContentAction.build((JSONObject) data);
            if (((JSONObject) data).optJSONArray("body") != null) LeapCoreInternal.getController().onSurveyDataSubmitClicked((JSONObject) data);
            if (object != null && object.isDismissed) {
                runnable.presenter.setVisible(false);
            }
        }
        if (runnable.presenter.contentListener != null) {
            runnable.presenter.contentListener.performAction(object);
        }
        if (runnable.presenter.presenterListener != null) {
            runnable.presenter.presenterListener.clearOverlay();
        }
    }
}

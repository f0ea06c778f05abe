package is.leap.android.aui.ui.assist.presenter;

import android.animation.Animator;

import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.data.model.WebContentAction;

import org.json.JSONObject;

class ActionAnimationListener extends AnimatorAdapter {
    final ActionRunnable runnable;

    ActionAnimationListener(ActionRunnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Runs once the hide animation ends. The action must be a JSONObject or null; performAction
     * still gets null when there is none or build returns null. A survey page sends its answers as
     * the action's body list, which goes to the core's survey submit.
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        WebContentAction action = null;
        Object data = runnable.action;
        if (data != null) {
            action = WebContentAction.build((JSONObject) data);
            if (((JSONObject) data).optJSONArray("body") != null) LeapCoreInternal.getController().onSurveyDataSubmitClicked((JSONObject) data);
            if (action != null && action.isDismissed) {
                runnable.presenter.dismiss(false);
            }
        }
        if (runnable.presenter.contentListener != null) {
            runnable.presenter.contentListener.performAction(action);
        }
        if (runnable.presenter.presenterListener != null) {
            runnable.presenter.presenterListener.onHidden();
        }
    }
}

package is.leap.android.aui.f.m;

import android.animation.Animator;

import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.aui.ui.assist.presenter.OverlayDialog;
import is.leap.android.core.data.model.WebContentAction;

import org.json.JSONObject;

class ActionAnimationListener extends AnimatorAdapter {
    final PostedActionRunnable runnable;

    ActionAnimationListener(PostedActionRunnable postedActionRunnable) {
        this.runnable = postedActionRunnable;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // The payload must be a JSONObject or null; any other type fails the cast.
        Object obj = this.runnable.data;
        WebContentAction build = obj != null ? WebContentAction.build((JSONObject) obj) : null;
        // Dismissal happens first and does not stop the callbacks below.
        if (build != null && build.isDismissed) {
            ((OverlayDialog) this.runnable.view).setVisible(false);
        }
        // A language choice reports its locale code; opt-in or a missing payload reports nothing;
        // anything else reports a close.
        if (build != null && build.isLanguageSelected() && build.localeCode != null) {
            this.runnable.view.callback.onEvent(build.localeCode);
        } else if (build == null || build.isOptIn) {
        } else {
            this.runnable.view.callback.onClosed();
        }
    }
}

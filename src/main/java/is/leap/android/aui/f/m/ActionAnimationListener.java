/*
 * Runs when the hide animation ends. It turns the posted action data into a WebContentAction and
 * decides what the overlay reports next.
 */
package is.leap.android.aui.f.m;

import android.animation.Animator;

import is.leap.android.aui.overlay.assist.listener.AnimatorAdapter;
import is.leap.android.core.data.model.WebContentAction;

import org.json.JSONObject;

class ActionAnimationListener extends AnimatorAdapter {
    final PostedActionRunnable runnable;

    ActionAnimationListener(PostedActionRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        Object data = this.runnable.data;
        // The data must be a JSONObject or null. Dismissal happens before any callback. A language
        // pick with a locale reports onLanguageSelected, a null or opt-in action reports nothing,
        // and any other action reports onClosed.
        WebContentAction action = data != null ? WebContentAction.build((JSONObject) data) : null;
        if (action != null && action.isDismissed) {
            this.runnable.view.dismiss(false);
        }
        if (action != null && action.isLanguageSelected() && action.localeCode != null) {
            this.runnable.view.callback.onLanguageSelected(action.localeCode);
        } else if (action == null || action.isOptIn) {
        } else {
            this.runnable.view.callback.onClosed();
        }
    }
}

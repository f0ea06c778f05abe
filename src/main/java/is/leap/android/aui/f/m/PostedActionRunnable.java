/*
 * Carries one dispatched action's data until it runs on the handler thread, where it starts the
 * view's hide animation.
 */
package is.leap.android.aui.f.m;

class PostedActionRunnable implements Runnable {
    final Object data;
    final AssistantContentView view;

    PostedActionRunnable(AssistantContentView view, Object data) {
        this.view = view;
        this.data = data;
    }

    @Override
    public void run() {
        this.view.playHideAnimation(new ActionAnimationListener(this));
    }
}

/*
 * Posted to run later, it plays the presenter's hide animation, and a listener built from it
 * handles the action once that animation ends.
 */
package is.leap.android.aui.ui.assist.presenter;

class ActionRunnable implements Runnable {
    final WebContentPresenter presenter;
    final Object action;

    ActionRunnable(WebContentPresenter presenter, Object action) {
        this.presenter = presenter;
        this.action = action;
    }

    @Override
    public void run() {
        presenter.playHideAnimation(new ActionAnimationListener(this));
    }
}

/*
 * Posted to the main thread by AutoDismissTask to reset the presenter's assist scrolling.
 */
package is.leap.android.aui.presentation.assist;

class ResetPointerTask implements Runnable{
    final AutoDismissTask task;

    ResetPointerTask(AutoDismissTask task) {this.task = task;}

    @Override
    public void run() {
        task.presenter.assistPresenter.resetScrolling();
    }
}

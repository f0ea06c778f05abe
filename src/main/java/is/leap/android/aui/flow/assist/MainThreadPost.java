package is.leap.android.aui.flow.assist;

/**
 * Performs DismissTask's assist restart on the main thread.
 */
class MainThreadPost implements Runnable {
    final DismissTask task;

    MainThreadPost(DismissTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.controller.assistController.restart();
    }
}

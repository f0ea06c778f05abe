package is.leap.android.aui.presentation.assist;

/**
 * Runs on the background thread. Overlay reset is posted to the main thread, and flowType and
 * instruction are read when it fires.
 */
class AutoDismissTask implements Runnable{

    final AssistPresenter2 presenter;

    AutoDismissTask(AssistPresenter2 presenter) {this.presenter = presenter;}

    @Override
    public void run() {
        // Reset the overlay on the main thread
        presenter.executors.mainThread().post(new ResetPointerTask(this));

        //stop playing sound
        presenter.soundHandler.stop();

        presenter.flowListener.onInstructionDismissed(presenter.flowType, presenter.instruction);
    }
}

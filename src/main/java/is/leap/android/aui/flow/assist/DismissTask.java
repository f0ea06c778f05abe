/*
 * Auto-dismiss step, scheduled by InstructionController on its background thread handler. When
 * run, it queues on the main thread a restart of the assist controller and then the
 * instruction-complete event.
 */
package is.leap.android.aui.flow.assist;

class DismissTask implements Runnable {
    final InstructionController controller;

    DismissTask(InstructionController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Both runnables go to the same main-thread handler, so the restart runs before the
        // completion event.
        controller.executors.mainThread().post(new MainThreadPost(this));
        controller.executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                controller.eventListener.onInstructionComplete(controller.flowType, controller.instruction);
            }
        });
    }
}

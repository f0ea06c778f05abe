/*
 * Runs tasks on one of three HandlerThreads started at construction, chosen by a priority value
 * that applies to all later execute calls. setPriority returns the executor, so calls chain as
 * setPriority(-1).execute(task).
 */
package is.leap.android.core.networking;

import android.os.Handler;
import android.os.HandlerThread;

public class ThreadExecutor {
	private final HandlerThread normalThread;
	private final HandlerThread lowPriorityThread;
	private final HandlerThread lowestPriorityThread;
	private int priority;

	public ThreadExecutor() {
		// The second argument is the Android thread priority, where higher values mean lower
		// scheduling priority.
		this.normalThread = new HandlerThread("SdkPriorityHandlerThread", 0);
		this.lowPriorityThread = new HandlerThread("SdkPriorityHandlerThread-1", 1);
		this.lowestPriorityThread = new HandlerThread("SdkPriorityHandlerThread-2", 2);
		priority = 0;

		this.normalThread.start();
		this.lowPriorityThread.start();
		this.lowestPriorityThread.start();
	}

	/**
	 * Maps -2, -1 and 0 to the three threads. Any other value gives null, and execute then drops
	 * the task without running it.
	 */
	private HandlerThread getHandlerThread(){
		switch (priority){
			case -2: return lowestPriorityThread;
			case -1: return lowPriorityThread;
			case 0: return normalThread;
			default: return null;
		}
	}

	public ThreadExecutor setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public void execute(Runnable command) {

		HandlerThread handlerThread = getHandlerThread();

		if (handlerThread == null)
			return;

		// A new Handler is made on each call, and tasks run on the chosen thread's looper in
		// posting order.
		new Handler(handlerThread.getLooper()).post(command);
	}
}

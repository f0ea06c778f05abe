/*
 * Creates threads that set their own Android process priority to the given value before running
 * the task.
 */
package is.leap.android.core;

import java.util.concurrent.ThreadFactory;

public class PriorityThreadFactory implements ThreadFactory {
    public final int priority;

    public PriorityThreadFactory(int priority) {
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        Runnable wrapperRunnable = () -> {
            try {
                // The priority is applied from inside the new thread, because this call changes
                // the calling thread; any failure is swallowed so the task still runs.
                android.os.Process.setThreadPriority(priority);
            } catch (Throwable ignored) {
            }
            runnable.run();
        };
        return new Thread(wrapperRunnable);
    }
}

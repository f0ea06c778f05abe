/*
 * Names each new thread with a fixed prefix plus a counter that starts at 0 and rises by one per
 * thread.
 */
package is.leap.android.core;

import java.util.concurrent.ThreadFactory;

public class WorkerThreadFactory implements ThreadFactory {
    public int threadCounter = 0;

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "Acme-" + threadCounter++);
    }
}

/*
 * Thread pool whose work queue is a PriorityBlockingQueue ordered by PriorityFutureTask.compareTo,
 * so queued tasks run highest priority first rather than in arrival order. submit wraps each task
 * in a comparable PriorityFutureTask before execute queues it.
 */
package is.leap.android.core;

import is.leap.android.core.networking.Priority;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool executor that runs submitted tasks in priority order,
 * backed by a PriorityBlockingQueue
 */
public class PriorityExecutor extends ThreadPoolExecutor {

    public PriorityExecutor(int corePoolSize, int maximumPoolSize,
                            long keepAliveTime, TimeUnit unit, ThreadFactory threadFactory) {
        // A PriorityBlockingQueue is unbounded and the 100 is only its initial capacity, so the
        // pool never grows beyond corePoolSize.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit,
                new PriorityBlockingQueue<>(100),
                threadFactory);
    }

    @Override
    public Future<?> submit(Runnable task) {
        // Precondition: callers must pass a PriorityRunnable, or this cast throws
        // ClassCastException.
        PriorityFutureTask futureTask = new PriorityFutureTask((PriorityRunnable) task);
        execute(futureTask);
        return futureTask;
    }

    public static final class PriorityFutureTask extends FutureTask<PriorityRunnable>
            implements Comparable<PriorityFutureTask> {

        public final PriorityRunnable task;

        public PriorityFutureTask(PriorityRunnable task) {
            super(task, null);
            this.task = task;
        }

        @Override
        public int compareTo(PriorityFutureTask other) {
            Priority p1 = this.task.getPriority();
            Priority p2 = other.task.getPriority();

            // Higher ordinal sorts first: with this ordinal 2 and other 0 the result is -2, so
            // this task is taken from the queue first.
            return p2.ordinal() - p1.ordinal();
        }
    }
}

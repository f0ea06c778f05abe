/*
 * Holds the process-wide thread pools for networking. A PriorityExecutor runs foreground-priority
 * threads, a cached pool takes fire-and-forget work, and three small queue pools back the
 * QueueExecutor instances. getInstance builds the single instance by double-checked locking on
 * first use. The constructor creates every pool, and the fields are final, so none are replaced.
 */
package is.leap.android.core.networking;

import is.leap.android.core.PriorityExecutor;
import is.leap.android.core.PriorityThreadFactory;
import is.leap.android.core.WorkerThreadFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadExecutor {

    public static ThreadExecutor instance = null;
    /**
     * Both pool sizes scale with the core count. On 4 cores, the priority pool keeps 8 core
     * threads and grows to at most 12.
     */
    public static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    public static final int MAXIMUM_POOL_SIZE = NUMBER_OF_CORES * 3;
    public static final int CORE_POOL_SIZE = 2 * NUMBER_OF_CORES;
    public static final int SINGLE_QUEUE_CORE_POOL_SIZE = 1;
    public static final long KEEP_ALIVE_TIME = 60L;

    public final ExecutorService priorityPoolExecutor;
    public final ExecutorService cachedPoolExecutor;
    public final ExecutorService analyticsQueueExecutorService;
    public final ExecutorService configQueueExecutorService;
    public final ExecutorService userProfileQueueExecutorService;


    private ThreadExecutor() {
        PriorityThreadFactory priorityThreadFactory = new PriorityThreadFactory(android.os.Process.THREAD_PRIORITY_FOREGROUND);
        priorityPoolExecutor = new PriorityExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, priorityThreadFactory);
        cachedPoolExecutor = Executors.newCachedThreadPool(new WorkerThreadFactory());
        configQueueExecutorService = getNewExecutorService();
        userProfileQueueExecutorService = getNewExecutorService();
        analyticsQueueExecutorService = getNewExecutorService();
    }

    /**
     * Each pool has one core thread, up to 20 threads and a 20-slot queue. ThreadPoolExecutor adds
     * threads past the core only when the queue is full, so tasks normally run on a single thread.
     * A submit beyond 20 running plus 20 queued is rejected by the default policy.
     */
    private static ThreadPoolExecutor getNewExecutorService() {
        return new ThreadPoolExecutor(SINGLE_QUEUE_CORE_POOL_SIZE, 20, KEEP_ALIVE_TIME, TimeUnit.SECONDS, new ArrayBlockingQueue<>(20));
    }

    public static ThreadExecutor getInstance() {
        if (instance == null) {
            synchronized (ThreadExecutor.class) {
                if (instance == null) {
                    instance = new ThreadExecutor();
                }
            }
        }
        return instance;
    }

    /**
     * The cached pool reuses an idle thread or creates a new one. The returned Future is dropped,
     * so an exception thrown by the runnable is not reported here.
     */
    public void execute(Runnable runnable) {
        cachedPoolExecutor.submit(runnable);
    }

    public void executeInQueue(ExecutorService executorService, Runnable runnable) {
        executorService.submit(runnable);
    }

    public ExecutorService getConfigQueueExecutorService() {
        return configQueueExecutorService;
    }

    public ExecutorService getUserProfileQueueExecutorService() {
        return userProfileQueueExecutorService;
    }

    public ExecutorService getAnalyticsQueueExecutorService() {
        return analyticsQueueExecutorService;
    }

    /**
     * Runs the task on the foreground-priority pool. The ordering it applies comes from
     * PriorityExecutor.
     */
    public void executeOnPool(Runnable runnable) {
        priorityPoolExecutor.submit(runnable);
    }
}

/*
 * Runs prioritized callables strictly one at a time. executeInQueue adds a task to a pending list
 * and posts a drain to a background thread from AppExecutors. The drain sorts the list by
 * ascending priority, removes the first task, submits it to the wrapped ExecutorService and blocks
 * on its Future before taking the next. The executing flag makes a second posted drain return at
 * once while one is running, so a task added mid-drain is picked up by the running loop. Three
 * static instances each wrap a separate queue service from ThreadExecutor: public API, analytics
 * and saved profile.
 */
package is.leap.android.core.networking;

import android.os.Build;
import android.util.Log;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.LogManager;
import is.leap.android.core.networking.http.WfxPriorityCallable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class QueueExecutor {

    /**
     * getPriority increments this counter and returns the new value, starting at 1, so tasks that
     * take their priority here run in the order they asked for it.
     */
    public static final AtomicInteger priorityCounter = new AtomicInteger();

    public static QueueExecutor publicApiInstance;
    public static QueueExecutor analyticsApiInstance;
    public static QueueExecutor saveProfileInstance;

    /**
     * Analytics tasks get their own count from this counter, which starts at 1 independently of
     * priorityCounter.
     */
    public static final AtomicInteger analyticsPriorityCounter = new AtomicInteger();

    /**
     * getPriorityList picks one of these two lists by SDK level, and the other stays empty.
     */
    public CopyOnWriteArrayList<WfxPriorityCallable> priorityList = new CopyOnWriteArrayList<>();
    public ArrayList<WfxPriorityCallable> legacyPriorityList = new ArrayList<>();

    public final ExecutorService executorService;
    /**
     * Set while a drain loop runs. It is volatile so that a later background run reads the value
     * written by an earlier one.
     */
    public volatile boolean executing = false;
    public AppExecutors appExecutors = new AppExecutors();

    private QueueExecutor(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public static int getAnalyticsPriority() {
        return analyticsPriorityCounter.incrementAndGet();
    }

    public static int getPriority() {
        return priorityCounter.incrementAndGet();
    }

    /**
     * Lazily wraps ThreadExecutor's analytics service. Once the field is set, later calls return
     * the stored instance.
     */
    public static QueueExecutor getAnalyticsAPIQueueExecutorInstance() {
        if (analyticsApiInstance == null) {
            synchronized (QueueExecutor.class) {
                analyticsApiInstance = new QueueExecutor(ThreadExecutor.getInstance().getAnalyticsQueueExecutorService());
            }
        }
        return analyticsApiInstance;
    }

    public static QueueExecutor getPublicAPIQueueExecutorInstance() {
        if (publicApiInstance == null) {
            synchronized (QueueExecutor.class) {
                publicApiInstance = new QueueExecutor(ThreadExecutor.getInstance().getConfigQueueExecutorService());
            }
        }
        return publicApiInstance;
    }

    public static QueueExecutor getSaveProfileQueueExecutorInstance() {
        if (saveProfileInstance == null) {
            synchronized (QueueExecutor.class) {
                saveProfileInstance = new QueueExecutor(ThreadExecutor.getInstance().getUserProfileQueueExecutorService());
            }
        }
        return saveProfileInstance;
    }

    /**
     * Above API level 25 (N_MR1) the copy-on-write list is used, and otherwise the ArrayList. This
     * method is called only from synchronized methods of this instance, which guard every list
     * access.
     */
    private List<WfxPriorityCallable> getPriorityList() {
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
            return priorityList;
        }
        return legacyPriorityList;
    }

    private synchronized void addToList(WfxPriorityCallable callable) {
        getPriorityList().add(callable);
    }

    private synchronized boolean isPriorityListNotEmpty() {
        return !getPriorityList().isEmpty();
    }

    /**
     * After sortWfxPriorityCallables, index 0 holds the smallest priority number, so removing it
     * takes the next task to run.
     */
    private synchronized WfxPriorityCallable getFirstCallable() {
        return getPriorityList().remove(0);
    }

    /**
     * The drain loop. A second call made while one is running returns at once. The flag is cleared
     * only when the list is found empty, or by the caller's catch on failure.
     */
    private void execute() throws ExecutionException, InterruptedException {
        if (executing) {
            return;
        }
        executing = true;

        while (isPriorityListNotEmpty()) {
            // Sorting again on every pass lets a task added while another runs jump ahead. For
            // example, with 5 and 7 pending and 3 added during a run, 3 goes next.
            sortWfxPriorityCallables();
            WfxPriorityCallable wfxPriorityCallable = getFirstCallable();
            if (wfxPriorityCallable != null) {
                LogManager.logConfig("QueueExecutor: Executing: " + wfxPriorityCallable.name + " priority : " + wfxPriorityCallable.priority);
                Log.d("QueueExecutor", "Executing: " + wfxPriorityCallable.name + " priority : " + wfxPriorityCallable.priority);
                Future future = executorService.submit(wfxPriorityCallable);
                // Blocking on get keeps tasks serial even though the pool may grow. An exception
                // thrown by a task arrives here as ExecutionException and ends the loop early.
                future.get();
                LogManager.logConfig("QueueExecutor: Execution Completed: " + wfxPriorityCallable.name + " priority : " + wfxPriorityCallable.priority);
                Log.d("QueueExecutor", "Execution Completed: " + wfxPriorityCallable.name + " priority : " + wfxPriorityCallable.priority);
            }
        }
        executing = false;
    }

    private synchronized void sortWfxPriorityCallables() {
        if (getPriorityList().size() <= 1) {
            return;
        }

        // Ascending order by priority number, so smaller numbers sort first.
        Comparator<WfxPriorityCallable> wfxPriorityCallableComparator = (o1, o2) -> o1.priority - o2.priority;

        Collections.sort(getPriorityList(), wfxPriorityCallableComparator);
    }

    /**
     * Logs, enqueues, then posts a drain. If a drain is already active, the posted one returns
     * immediately and the active loop runs this task.
     */
    public void executeInQueue(WfxPriorityCallable task) {
        LogManager.logConfig("QueueExecutor: Adding to Queue: " + task.name + " priority : " + task.priority);
        Log.d("QueueExecutor", "Adding to Queue: " + task.name + " priority : " + task.priority);
        addToList(task);
        appExecutors.bgThread().post(() -> {
            try {
                execute();
            } catch (ExecutionException | InterruptedException e) {
                // A failed task ends this drain; clearing the flag lets the next post drain again.
                executing = false;
            }
        });
    }
}

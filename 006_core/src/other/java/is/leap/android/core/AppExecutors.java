/*
 * Groups the threads the core posts work to: a single-thread executor for disk work, a handler on
 * the main looper and handlers on two background HandlerThreads. Callers reach them through the
 * getters. The same handler objects are shared, so a delay set on one applies to every caller.
 */
package is.leap.android.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {

    private final Executor diskIOExecutor;

    private final ThreadHandler bgHandler;
    private final ThreadHandler mainHandler;
    private final ThreadHandler crashHandler;

    private AppExecutors(Executor diskIOExecutor,
                         ThreadHandler bgHandler,
                         ThreadHandler mainHandler,
                         ThreadHandler crashHandler) {
        this.diskIOExecutor = diskIOExecutor;
        this.bgHandler = bgHandler;
        this.mainHandler = mainHandler;
        this.crashHandler = crashHandler;
    }

    public AppExecutors() {
        // The single-thread executor runs disk tasks one at a time in submission order, and the
        // two createBgLooper calls start two separate threads, so background and crash work never
        // share a queue.
        this(Executors.newSingleThreadExecutor(),
                new ThreadHandler(createBgLooper()),
                new ThreadHandler(Looper.getMainLooper()),
                new ThreadHandler(createBgLooper()));
    }

    private static Looper createBgLooper() {
        // getLooper blocks until the started thread has prepared its looper, so the returned
        // looper is ready for a Handler.
        HandlerThread bgThread = new HandlerThread("JinyBgThread");
        bgThread.start();
        return bgThread.getLooper();
    }

    public Executor diskIO() {
        return diskIOExecutor;
    }

    public ThreadHandler mainThread() {
        return mainHandler;
    }

    public ThreadHandler bgThread() {
        return bgHandler;
    }

    public ThreadHandler crashThread() {
        return crashHandler;
    }

    /**
     * Removes pending posts of these runnables from the main-thread queue only; a null or empty
     * array and null entries are ignored.
     */
    public void stopMainRunnable(final Runnable... runnables) {
        if (runnables == null || (runnables.length == 0)) {
            return;
        }
        for (Runnable runnable : runnables) {
            if (runnable != null) {
                mainHandler.removeCallbacks(runnable);
            }
        }
    }

    public static final class ThreadHandler extends Handler {

        /**
         * Kept on the handler and reused by every later executeDelayed until changed, so one
         * caller's setDelay affects everyone who shares this handler.
         */
        private long delay = 0;

        private ThreadHandler(Looper looper) {
            super(looper);
        }

        public ThreadHandler setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public final void executeDelayed(Runnable runnable) {
            postDelayed(runnable, delay);
        }

    }

}

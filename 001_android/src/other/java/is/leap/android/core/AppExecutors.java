/*
 * Supplies the core's shared threads: a single-thread executor for disk work, a handler on the
 * main looper, and two handlers, each on its own newly started background thread. Callers take a
 * handler, optionally set its delay, then post through executeDelayed. Queued main-thread posts
 * can be cancelled in bulk with stopMainRunnable.
 */
package is.leap.android.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {

    private final Executor diskIO;
    private final ThreadHandler crashHandler;
    private final ThreadHandler mainThreadHandler;
    private final ThreadHandler bgHandlerThread;

    private static final String LEAP_BG_THREAD = "LeapBgThread";

    private AppExecutors(Executor diskIO, ThreadHandler bgHandlerThread, ThreadHandler mainThreadHandler, ThreadHandler crashHandlerThread) {
        this.diskIO = diskIO;
        this.bgHandlerThread = bgHandlerThread;
        this.mainThreadHandler = mainThreadHandler;
        this.crashHandler = crashHandlerThread;
    }

    public AppExecutors() {
        // The looper factory runs twice, so background and crash work run on two separate threads
        // that share one name.
        this(Executors.newSingleThreadExecutor(),
                new ThreadHandler(getJinyBgLooper()),
                new ThreadHandler(Looper.getMainLooper()),
                new ThreadHandler(getJinyBgLooper()));
    }

    private static Looper getJinyBgLooper() {
        HandlerThread handlerThread = new HandlerThread(LEAP_BG_THREAD);
        handlerThread.start();
        // getLooper blocks until the new thread has prepared its looper, so the Handler built on
        // it can post at once.
        return handlerThread.getLooper();
    }

    public Executor diskIO() {
        return diskIO;
    }

    public ThreadHandler mainThread() {
        return mainThreadHandler;
    }

    public ThreadHandler bgThread() {
        return bgHandlerThread;
    }

    public ThreadHandler crashThread() {
        return crashHandler;
    }

    public static final class ThreadHandler extends Handler {

        /**
         * The delay in milliseconds persists across posts, so a shared handler keeps the last
         * value set; after setDelay(500), every post waits 500 ms until it is changed.
         */
        private long delay = 0L;

        private ThreadHandler(Looper looper) {
            super(looper);
        }

        public ThreadHandler setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public final void executeDelayed(Runnable runnable) {
            this.postDelayed(runnable, delay);
        }

    }

    public void stopMainRunnable(Runnable... runnableArray) {
        // Null or empty input does nothing, and null entries are skipped; only callbacks queued on
        // the main handler are removed.
        if (runnableArray == null || runnableArray.length == 0) {
            return;
        }
        for (Runnable runnable : runnableArray) {
            if (runnable != null) {
                mainThreadHandler.removeCallbacks(runnable);
            }
        }
    }

}

/*
 * Holds the threads the library posts work to: one single-thread executor for disk I/O and three
 * ThreadHandlers, one on a background looper, one on the main looper and one on a separate
 * background looper for crash work. The no-argument constructor builds these defaults, and callers
 * reach each one through its accessor.
 */
package is.leap.android.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {

  public final Executor diskIOExecutor;

  public final ThreadHandler bgThreadHandler;

  public final ThreadHandler mainThreadHandler;

  public final ThreadHandler crashThreadHandler;


  public AppExecutors(Executor diskIOExecutor,
                       ThreadHandler bgThreadHandler,
                       ThreadHandler mainThreadHandler, ThreadHandler crashThreadHandler) {
    this.diskIOExecutor = diskIOExecutor;
    this.bgThreadHandler = bgThreadHandler;
    this.mainThreadHandler = mainThreadHandler;
    this.crashThreadHandler = crashThreadHandler;
  }

  public AppExecutors() {
    this(Executors.newSingleThreadExecutor(),
        new ThreadHandler(createBgLooper()),
        new ThreadHandler(Looper.getMainLooper()),

        new ThreadHandler(createBgLooper()));
  }

  /**
   * Starts a new HandlerThread on each call, so the default constructor creates two threads, both
   * named LeapBgThread; getLooper waits until that thread's looper is ready.
   */
  public static Looper createBgLooper() {
    HandlerThread bgThread = new HandlerThread("LeapBgThread");
    bgThread.start();
    return bgThread.getLooper();
  }

  public Executor diskIO() {
    return diskIOExecutor;
  }

  public ThreadHandler mainThread() {
    return mainThreadHandler;
  }

  public ThreadHandler bgThread() {
    return bgThreadHandler;
  }

  public ThreadHandler crashThread() {
    return crashThreadHandler;
  }

  /**
   * Removes pending posts only from the main handler, and null entries are skipped.
   */
  public void stopMainRunnable(Runnable... runnables) {
    if (runnables == null || runnables.length == 0) {
      return;
    }
    for (Runnable runnable : runnables) {
      if (runnable != null) {
        mainThreadHandler.removeCallbacks(runnable);
      }
    }
  }

  /**
   * The stored delay persists: after setDelay(500), every later executeDelayed on that handler
   * waits 500 ms until the delay is set again.
   */
  public static final class ThreadHandler extends Handler {
    public long delay = 0;

    public ThreadHandler(Looper looper) {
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

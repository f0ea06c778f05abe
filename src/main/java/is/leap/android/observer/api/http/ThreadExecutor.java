/*
 * Runs posted tasks one at a time on a single background looper thread. init must run before
 * execute, and each init replaces the static handler with a new thread.
 */
package is.leap.android.observer.api.http;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public class ThreadExecutor {
    static HandlerThread handlerThread;
    static Handler handler;

    public static void init() {
        handlerThread = new HandlerThread("ObserverApiHandlerThread", Process.THREAD_PRIORITY_DEFAULT);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public static void execute(Runnable runnable) {
        handler.post(runnable);
    }
}

/*
 * Catches uncaught exceptions for the whole process and reports the ones that come from the SDK's
 * own code. The constructor stores the handler that was installed before and then puts its own
 * handler in as the default. When an exception arrives, it is handled on the main thread, posting
 * there first if needed. The handler checks whether any frame's class name starts with the SDK
 * package prefix. If one does, it builds a plain-text report for the reporter. The previous
 * handler then gets the exception, if there was one.
 */
package is.leap.android.core.analytics.crash;

import android.os.Handler;
import android.os.Looper;

public class CrashHandler {
    /**
     * May be null, in which case crashes are still detected and forwarded but no report is built.
     */
    private final CrashReporter reporter;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public interface CrashReporter {
        void report(String message);
    }

    public CrashHandler(CrashReporter reporter) {
        this.reporter = reporter;
        // Must be read before installHandler runs, or it would capture this class's own handler
        // and delegation would call itself again; null when no default handler existed.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        installHandler();
    }

    private void installHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler(this));
    }

    // A crash is reported only when the SDK's own classes appear in the stack trace or in its cause
    private static boolean isLeapCrash(Throwable throwable) {
        // An empty top-level trace returns false here even if the cause has SDK frames.
        if (throwable == null || throwable.getStackTrace().length == 0) {
            return false;
        }
        // Only the direct cause is inspected, not deeper links of the cause chain.
        Throwable cause = throwable.getCause();
        if (cause != null) {
            for (StackTraceElement element : cause.getStackTrace()) {
                if (element.getClassName().startsWith("is.leap.android")) {
                    return true;
                }
            }
        }
        
        for (StackTraceElement element : throwable.getStackTrace()) {
            if (element.getClassName().startsWith("is.leap.android")) {
                return true;
            }
        }
        
        return false;
    }

    private static String buildReport(Throwable throwable) {
        StringBuilder result = new StringBuilder();
        // Layout is the "Exception:" header, the throwable's toString, "StackTrace:", then one
        // frame per line; the cause section adds only its frames, not its message.
        result.append("Exception: ").append("\n").append(throwable.toString()).append("\n");
        result.append("StackTrace: ").append("\n");
        appendStackTrace(throwable, result);
        Throwable cause = throwable.getCause();

        if (cause != null) {
            result.append("Cause: ").append("\n");
            appendStackTrace(cause, result);
        }
        
        return result.toString();
    }

    private static void appendStackTrace(Throwable throwable, StringBuilder result) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        // A throwable with no frames leaves its header in the report with nothing under it.
        if (stackTrace.length == 0) {
            return;
        }
        
        for (StackTraceElement element : stackTrace) {
            result.append(element.toString()).append("\n");
        }
    }

    /**
     * Non-SDK crashes go straight to the previous handler; SDK crashes are reported first and then
     * forwarded, so the app's usual crash handling still runs.
     */
    private void handleUncaught(Thread thread, Throwable throwable) {
        if (!isLeapCrash(throwable)) {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
            return;
        }
        
        if (reporter != null) {
            String report = buildReport(throwable);
            if (report != null) {
                reporter.report(report);
            }
        }
        
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    static class UncaughtHandler implements Thread.UncaughtExceptionHandler {
        final CrashHandler crashHandler;

        UncaughtHandler(CrashHandler crashHandler) {
            this.crashHandler = crashHandler;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // Compares the main looper's thread with the thread running this callback, not with
            // the thread passed in.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                crashHandler.handleUncaught(t, e);
            } else {
                // Posting returns at once; the crash is handled only later, when the main thread's
                // queue runs this task.
                new Handler(Looper.getMainLooper()).post(new MainThreadRunnable(this, t, e));
            }
        }

        /**
         * Carries the thread and throwable over to the main thread so handleUncaught can run
         * there.
         */
        static class MainThreadRunnable implements Runnable {
            final UncaughtHandler uncaughtHandler;
            final Thread thread;
            final Throwable throwable;

            MainThreadRunnable(UncaughtHandler uncaughtHandler, Thread t, Throwable e) {
                this.uncaughtHandler = uncaughtHandler;
                this.thread = t;
                this.throwable = e;
            }

            @Override
            public void run() {
                uncaughtHandler.crashHandler.handleUncaught(thread, throwable);
            }
        }
    }
}

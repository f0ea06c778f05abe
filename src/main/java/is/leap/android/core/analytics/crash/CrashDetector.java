package is.leap.android.core.analytics.crash;

import android.os.Handler;
import android.os.Looper;

/**
 * Constructing an instance replaces the process-wide default uncaught-exception handler. The
 * previous handler is chained after it.
 */
public class CrashDetector {

    private final static String LEAP_PACKAGE_NAME = "is.leap.android";
    private static final String NEW_LINE = "\n";
    private static final String EXCEPTION = "Exception: ";
    private static final String STACK_TRACE = "StackTrace: ";
    private static final String CAUSE = "Cause: ";
    private static final String AT = "at ";

    /**
     * Listener to the crash events listen for the leap crash detected thrown by
     * {@link CrashDetector#handleUncaughtException(Thread, Throwable)}
     */
    public interface CrashListener {
        void onCrashDetected(String exceptionData);
    }

    private final CrashListener crashListener;
    private final Thread.UncaughtExceptionHandler defaultCrashHandler;

    public CrashDetector(CrashListener crashListener) {
        this.crashListener = crashListener;
        // Captured before replacement so it can still be invoked. A second instance would chain
        // onto the first.
        this.defaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.init();
    }

    private void init() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable throwable) {

                // Handling always runs on the main thread. Crashes from other threads are queued
                // behind pending main-thread messages.
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) { //main thread
                    handleUncaughtException(thread, throwable);
                } else { //other thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handleUncaughtException(thread, throwable);
                        }
                    });
                }
            }
        });
    }

    /**
     * Check for exception type to be thrown from is.leap.android.
     *
     * @param e the throwable for which crash occurred.
     * @return true if the exception was generated from leap.
     */
    private static boolean isLeapException(Throwable e) {

        // A throwable with an empty stack trace is never treated as leap's, even if its cause has
        // leap frames.
        if (e != null && e.getStackTrace().length != 0) {
            Throwable cause = e.getCause();
            // Only the direct cause is inspected, not deeper causes.
            if (cause != null) {
                for (StackTraceElement frame : cause.getStackTrace()) {
                    // Matching is by class-name prefix, so any frame from a class under this
                    // package counts.
                    if (frame.getClassName().startsWith(LEAP_PACKAGE_NAME)) {
                        return true;
                    }
                }
            }

            for (StackTraceElement frame : e.getStackTrace()) {
                if (frame.getClassName().startsWith(LEAP_PACKAGE_NAME)) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Get the crash data from the {@code throwable}.
     *
     * @param throwable for which the data points needs to be extracted.
     * @return an object containing {@code throwable}'s crash data points.
     */
    private static String createExceptionObj(Throwable throwable) {

        StringBuilder exceptionData = new StringBuilder();

        // Produces "Exception: \n<throwable>\nStackTrace: \nat <frame>\n…", then "Cause: \n" and
        // the cause's frames when a cause exists.
        exceptionData.append(EXCEPTION).append(NEW_LINE).append(throwable.toString()).append(NEW_LINE);
        exceptionData.append(STACK_TRACE).append(NEW_LINE);
        addStackTrace(throwable, exceptionData);

        Throwable cause = throwable.getCause();

        if (cause == null) {
            return exceptionData.toString();
        }

        exceptionData.append(CAUSE).append(NEW_LINE);
        addStackTrace(cause, exceptionData);
        return exceptionData.toString();
    }


    /**
     * @param throwable     the throwable from which stack trace need to be extracted.
     * @param exceptionData the exception object where crash stack trace points needs to be added.
     */
    private static void addStackTrace(Throwable throwable, StringBuilder exceptionData) {

        StackTraceElement[] stackTrace = throwable.getStackTrace();

        if (stackTrace.length == 0) { //ignore if stack trace is empty
            return;
        }

        for (StackTraceElement element : stackTrace) {
            exceptionData.append(AT).append(element.toString()).append(NEW_LINE);
        }
    }

    /**
     * This method checks if for the uncaught exception is thrown by leap
     * if yes:
     * forward the crash data to the registered {@code crashListener}
     * in both cases:
     * then it invokes defaultCrashHandler if any.
     *
     * @param t thread where the exception occurred.
     * @param e exception that was thrown.
     */
    private void handleUncaughtException(Thread t, Throwable e) {

        // Crashes without leap frames go straight to the previous handler, and the listener is not
        // called.
        if (!isLeapException(e)) {//ignore exceptions not thrown from leap
            if (this.defaultCrashHandler != null) {
                this.defaultCrashHandler.uncaughtException(t, e);
            }
            return;
        }

        if (this.crashListener != null) {
            String exceptionData = createExceptionObj(e);
            this.crashListener.onCrashDetected(exceptionData);
        }

        // Called after the listener so the crash data is handed off before the previous handler
        // runs.
        if (this.defaultCrashHandler != null) { //invoke the default crash handler if exists.
            this.defaultCrashHandler.uncaughtException(t, e);
        }
    }
}

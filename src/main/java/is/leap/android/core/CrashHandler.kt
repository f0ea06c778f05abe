package `is`.leap.android.core

import android.os.Handler
import android.os.Looper

/**
 * Installs a default uncaught exception handler.
 * If the crash stack trace contains SDK frames, it is formatted and passed to the listener.
 * Every crash is then handed on to the previously installed handler.
 */
class CrashHandler(
        private val listener: CrashListener?,
        ) {

    /**
     * Declared before the init block, so it captures the handler installed before this one; moving
     * it below init would make it capture this class's own handler.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    companion object {

        // Builds the crash report string
        @JvmStatic
        fun formatCrash(throwable: Throwable, title: String? = null): String {
            val exceptionData = StringBuilder()
            // A failure part way through still returns the text gathered so far.
            try {
                if (title != null) {
                    exceptionData.append(title).append("\n")
                }
                exceptionData.append("Exception: ").append("\n").append(throwable.toString()).append("\n")
                // The Message section appears only for a non-null message.
                if(throwable.message != null)
                    exceptionData.append("Message: ").append("\n").append(throwable.message).append("\n")
                exceptionData.append("StackTrace: ").append("\n")
                appendStackTrace(throwable, exceptionData)
                // From the cause
                val cause = throwable.cause
                // Only the direct cause is written; deeper causes are left out.
                if (cause != null) {
                    exceptionData.append("Cause: ").append("\n")
                    appendStackTrace(cause, exceptionData)
                }
            } catch (ignored: Exception) {
            }
            return exceptionData.toString()
        }

        // check in both the stack trace and cause frames.
        private fun hasLeapFrames(e: Throwable?): Boolean {
            if (e == null) return false
            // An exception with no frames of its own is never reported, even when its cause has
            // SDK frames.
            if (e.stackTrace.isEmpty()) return false
            // Check the cause's frames
            val cause = e.cause
            if (cause != null) {
                for (el in cause.stackTrace) {
                    // Matched by class-name prefix, so any class under is.leap.android counts.
                    if (el.className.startsWith("is.leap.android")) return true
                }
            }
            // Check the top-level stack
            for (el in e.stackTrace) {
                if (el.className.startsWith("is.leap.android")) return true
            }
            return false
        }

        private fun appendStackTrace(throwable: Throwable, exceptionData: StringBuilder) {
            val stackTrace = throwable.stackTrace
            if (stackTrace.isEmpty()) return
            for (el in stackTrace) {
                exceptionData.append("at ").append(el.toString()).append("\n")
            }
        }
    }

    /**
     * Crash listener interface to return the crash data.
     */
    interface CrashListener {
        /**
         * Called when there is a crash.
         * @param exceptionData formatted crash data.
         */
        fun onCrash(exceptionData: String?)
    }

    init {
        // Replace the default handler; the previous one is kept in defaultHandler
        Thread.setDefaultUncaughtExceptionHandler { thread: Thread, throwable: Throwable ->
            if (Looper.getMainLooper().thread === Thread.currentThread()) {
                reportAndDelegate(thread, throwable)
            } else {
                // Report on the main thread
                Handler(Looper.getMainLooper()).post { reportAndDelegate(thread, throwable) }
            }
        }
    }

    private fun reportAndDelegate(thread: Thread, throwable: Throwable) {
        // Only crashes with SDK frames reach the listener, but every crash goes on to the previous
        // handler, if one existed.
        if (hasLeapFrames(throwable)) {
            val crashData = formatCrash(throwable)
            listener?.onCrash(crashData)
        }

        // Always delegate to the previous handler
        defaultHandler?.uncaughtException(thread, throwable)
    }
}

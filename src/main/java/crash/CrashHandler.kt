package crash

import android.content.Context
import android.util.Log
import logger.Logger

/**
 * Logs an uncaught exception through the Logger, then hands it on to the handler that was there before.
 */
class CrashHandler(private val context: Context) : Thread.UncaughtExceptionHandler {
    private val previous: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Logger.error("Crash in ${context.packageName} on ${thread.name}: ${Log.getStackTraceString(throwable)}")
        previous?.uncaughtException(thread, throwable)
    }
}

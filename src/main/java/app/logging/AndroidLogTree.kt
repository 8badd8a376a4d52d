/*
 * Passes each log call to the log of the shared holder instance, wrapping the tagged text in a
 * per-level wrapper. Priorities above DEBUG also go to logcat. A message of LOGCAT_MAX characters
 * or more is written line by line, and any overlong line is cut into LOGCAT_MAX chunks.
 */
package app.logging

import android.util.Log
import holder.Holder
import logger.Logger
import kotlin.math.min

class AndroidLogTree : Logger.Tree() {

    override fun log(priority: Int, tag: String?, message: String) {
        val taggedMessage = "$tag: $message"
        // VERBOSE and ASSERT match no branch, so they never reach the holder's log.
        when (priority) {
            Log.DEBUG -> instance.log.debug(DebugMessage(taggedMessage))
            Log.INFO -> instance.log.info(InfoMessage(taggedMessage))
            Log.WARN -> instance.log.warn(WarnMessage(taggedMessage))
            Log.ERROR -> instance.log.error(ErrorMessage(taggedMessage))
        }
        // DEBUG and VERBOSE go only to the holder, never to logcat.
        if (priority <= Log.DEBUG) {
            return
        }
        if (message.length < LOGCAT_MAX) {
            if (priority == Log.ASSERT) {
                Log.wtf(tag, message)
            } else {
                Log.println(priority, tag, message)
            }
            return
        }
        // Split long messages at line breaks, and lines longer than LOGCAT_MAX into chunks.
        var idx = 0
        val length = message.length
        while (idx < length) {
            var nextNewline = message.indexOf('\n', idx)
            if (nextNewline == -1) nextNewline = length
            do {
                // Example: a 9000-character line with no newline prints characters 0–4000,
                // 4000–8000 and 8000–9000.
                val end = min(nextNewline, idx + LOGCAT_MAX)
                val subMessage = message.substring(idx, end)
                if (priority == Log.ASSERT) {
                    Log.wtf(tag, subMessage)
                } else {
                    Log.println(priority, tag, subMessage)
                }
                idx = end
            } while (idx < nextNewline)
            // Steps over the newline itself, so it is never printed.
            idx++
        }
    }

    override fun isLoggable(priority: Int): Boolean =
        priority > Log.VERBOSE && priority < Log.ASSERT

    class TreeHolder : Holder(14)

    companion object {
        /** Longest chunk passed to logcat in one call. */
        private const val LOGCAT_MAX = 4000

        @JvmField
        val instance: TreeHolder = TreeHolder()
    }

}

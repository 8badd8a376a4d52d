package sink

import com.ralsavo.sd3prj.security.LCApplication
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Appends log lines to filesDir/log/<name>.txt once the Logger has named the file.
 * Keeps the last [capacity] lines logged before that and writes them first.
 */
class LogSink(private val capacity: Int) {
    private val pending = ArrayDeque<String>()
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun debug(message: () -> Any) = write("D", message)
    fun info(message: () -> Any) = write("I", message)
    fun warn(message: () -> Any) = write("W", message)
    fun error(message: () -> Any) = write("E", message)

    @Synchronized
    private fun write(level: String, message: () -> Any) {
        pending.addLast("${format.format(Date())} $level ${message()}")
        while (pending.size > capacity) pending.removeFirst()
        val logName = name ?: return
        val dir = File(LCApplication.getInstance().filesDir, "log")
        dir.mkdirs()
        File(dir, "$logName.txt").appendText(pending.joinToString("\n", postfix = "\n"))
        pending.clear()
    }

    companion object {
        @Volatile
        @JvmStatic
        var name: String? = null
    }
}

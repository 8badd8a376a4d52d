package logger

import android.util.Log
import sink.LogSink
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's logger: hands each line to the planted trees (AndroidLogTree writes the log file and logcat).
 */
object Logger {
    private const val TAG = "Security"

    private val trees = CopyOnWriteArrayList<Tree>()

    abstract class Tree {
        abstract fun log(priority: Int, tag: String?, message: String)

        open fun isLoggable(priority: Int): Boolean = true
    }

    @JvmStatic
    fun plant(tree: Tree) {
        trees.add(tree)
    }

    /** Names the log file, filesDir/log/<name>.txt (the name comes from the native library). */
    @JvmStatic
    fun initialize(name: String) {
        LogSink.name = name
    }

    @JvmStatic fun log(message: Any?) = println(Log.DEBUG, message)
    @JvmStatic fun d(message: Any?) = println(Log.DEBUG, message)
    @JvmStatic fun debug(message: Any?) = println(Log.DEBUG, message)
    @JvmStatic fun info(message: Any?) = println(Log.INFO, message)
    @JvmStatic fun logi(message: Any?) = println(Log.INFO, message)
    @JvmStatic fun warn(message: Any?) = println(Log.WARN, message)
    @JvmStatic fun e(message: Any?) = println(Log.ERROR, message)
    @JvmStatic fun error(message: Any?) = println(Log.ERROR, message)

    private fun println(priority: Int, message: Any?) {
        for (tree in trees) {
            if (tree.isLoggable(priority)) tree.log(priority, TAG, message.toString())
        }
    }
}

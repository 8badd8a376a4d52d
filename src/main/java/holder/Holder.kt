package holder

import sink.LogSink

/**
 * Holds the log sink a tree writes to; created on first use.
 */
open class Holder(private val capacity: Int) {
    val log: LogSink by lazy { LogSink(capacity) }
}

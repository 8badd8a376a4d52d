/*
 * Holds a debug message and returns it unchanged when invoked.
 */
package app.logging

class DebugMessage(private val message: String) : () -> Any {
    override fun invoke(): Any = message
}

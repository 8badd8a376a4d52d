/*
 * Holds a warning message and returns it unchanged when invoked.
 */
package app.logging

class WarnMessage(private val message: String) : () -> Any {
    override fun invoke(): Any = message
}

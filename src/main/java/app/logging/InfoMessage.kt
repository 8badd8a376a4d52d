/*
 * Holds an info message and returns it unchanged when invoked.
 */
package app.logging

class InfoMessage(private val message: String) : () -> Any {
    override fun invoke(): Any = message
}

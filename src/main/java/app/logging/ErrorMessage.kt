/*
 * Holds an error message and returns it unchanged when invoked.
 */
package app.logging

class ErrorMessage(private val message: String) : () -> Any {
    override fun invoke(): Any = message
}

/*
 * Wraps a UrlFilterFragment as a function that calls checkAccessibilityAndOpen.
 */
package app.ui

class DeferredInitAction(val target: UrlFilterFragment) : () -> Unit {
   override fun invoke() {
      target.checkAccessibilityAndOpen()
   }
}

package app.ui

import kotlin.jvm.internal.Lambda

/**
 * Each invocation calls checkAccessibilityAndOpen on the fragment passed at construction.
 */
class DeferredInitAction(val target: UrlFilterFragment) : Lambda<Unit>(0), () -> Unit {
   override fun invoke() {
      target.checkAccessibilityAndOpen()
   }
}

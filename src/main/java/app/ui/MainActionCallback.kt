package app.ui

/**
 * Passed where a no-argument function is expected; the host activity must be a DialogHostActivity.
 */
class MainActionCallback(private val fragment: UrlFilterFragment) : () -> Unit {
    override fun invoke() {
        (fragment.requireActivity() as DialogHostActivity).toggleGeneralDialog(DeferredInitAction(fragment))
    }
}

package app.ui

import app.dialog.AppDialogs.DialogAction

/**
 * Updates the fragment's email summary when the dialog action runs.
 */
class RefreshCallback(
    private val fragment: UrlFilterSettingsFragment,
) : DialogAction {
    /**
     * The dialog results are ignored; every call refreshes the email summary.
     */
    override fun onResult(vararg results: Any?) {
        fragment.updateEmailSummary()
    }
}

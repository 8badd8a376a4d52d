/*
 * Opens the password dialog from the settings screen when invoked, but only if showDialog was
 * true.
 */
package app.ui

import app.dialog.AppDialogs

class ConfirmedDialogAction(
    private val showDialog: Boolean,
    private val owner: SettingsFragment
) : Function0<Unit> {
    override fun invoke() {
        if (showDialog) {
            AppDialogs.showPasswordDialog(owner.requireActivity(), true, null)
        }
    }
}

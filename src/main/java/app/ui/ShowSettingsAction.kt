/*
 * When invoked, makes the fragment's DialogHostActivity toggle its general dialog, passing a
 * ClearSelectionAction bound to the fragment.
 */
package app.ui

internal class ShowSettingsAction(private val fragment: FileEncryptionFragment) : () -> Unit {
    override fun invoke() {
        (fragment.requireActivity() as DialogHostActivity).toggleGeneralDialog(ClearSelectionAction(fragment))
    }
}

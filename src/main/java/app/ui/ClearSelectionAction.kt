/*
 * A no-argument callback that asks the given fragment for storage permission.
 */
package app.ui

class ClearSelectionAction(private val fragment: FileEncryptionFragment) : () -> Unit {
    override fun invoke() {
        fragment.requestStoragePermission()
    }

}

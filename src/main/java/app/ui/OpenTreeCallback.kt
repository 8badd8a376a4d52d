package app.ui

import android.content.Intent
import app.dialog.AppDialogs.DialogAction

/**
 * Opens the system document tree picker through the fragment's file picker.
 */
class OpenTreeCallback(
    private val browserFragment: EncryptionBrowserFragment,
) : DialogAction {
    /**
     * The dialog results are ignored; every call opens the tree picker.
     */
    override fun onResult(vararg results: Any?) {
        browserFragment.openDocumentTree()
    }
}

/*
 * When the dialog answers, opens the system folder picker. The fragment's launcher receives the
 * chosen folder.
 */
package app.ui

import android.content.Intent
import app.dialog.AppDialogs

class OpenDocumentTreeCallback(
    private val settingsFragment: AntivirusSettingsFragment
) : AppDialogs.DialogAction {

    /**
     * The dialog's result arguments are ignored, so any answer opens the picker.
     */
    override fun onResult(vararg actions: Any?) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        settingsFragment.directoryLauncher.launch(intent)
    }
}

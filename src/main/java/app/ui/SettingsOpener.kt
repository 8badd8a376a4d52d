/*
 * A dialog action that opens the system app-details settings page through the fragment's
 * documentLauncher.
 */
package app.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.dialog.AppDialogs.DialogAction

class SettingsOpener(private val fragment: AntivirusSettingsFragment) : DialogAction{
    override fun onResult(vararg results: Any?) {
        // The package: scheme URI points the page at this app.
        val uri = Uri.fromParts("package", fragment.requireContext().packageName, null)
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        fragment.documentLauncher.launch(intent)
    }
}

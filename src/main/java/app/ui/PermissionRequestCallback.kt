/*
 * Reacts to a dialog's result, passed as the first parameter. Only the positive button does
 * anything: it launches this app's system details settings screen through the fragment's
 * settingsLauncher.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.dialog.AppDialogs

class PermissionRequestCallback(private val fragment: WifiAnalysisMainFragment) : AppDialogs.DialogAction {

    override fun onResult(vararg params: Any?) {
        val which = params[0]
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val packageURI = Uri.fromParts("package", fragment.requireContext().packageName, null)
            fragment.settingsLauncher.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI))
        }
    }
}

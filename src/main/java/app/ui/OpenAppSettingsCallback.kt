/*
 * Dialog action for the app-lock picture switch: on RESULT_OK it opens this app's system details
 * page through the fragment's launcher, and on any other result it unchecks scPicture.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.dialog.AppDialogs

class OpenAppSettingsCallback(private val fragment: AppLockSettingsFragment) : AppDialogs.DialogAction {
    override fun onResult(vararg args: Any?) {
        if (args[0] == Activity.RESULT_OK) {
            val uri = Uri.fromParts("package", fragment.requireContext().packageName, null)
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
            fragment.activityLauncher.launch(intent)
        } else {
            fragment.binding!!.scPicture.isChecked = false
        }
    }
}

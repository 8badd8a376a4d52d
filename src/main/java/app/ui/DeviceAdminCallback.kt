package app.ui

import android.content.Intent
import android.provider.Settings
import app.dialog.AppDialogs

/**
 * Fix action of the administrator row: opens the security settings, which list the device admin
 * apps (no public action opens that list itself). The arguments are ignored.
 */
class DeviceAdminCallback(private val fragment: SystemAnalysisFragment) : AppDialogs.DialogAction {
    override fun onResult(vararg args: Any?) {
        fragment.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
    }
}

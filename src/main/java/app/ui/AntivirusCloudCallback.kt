/*
 * Logs the user's answer to the cloud-scan dialog: a first argument of -1 records agreement, and
 * any other value records refusal and unchecks the fragment's cloud preference.
 */
package app.ui

import app.dialog.AppDialogs
import util.Analytics

internal class AntivirusCloudCallback(private val settingsFragment: AntivirusSettingsFragment) : AppDialogs.DialogAction {
    override fun onResult(vararg obj: Any?) {
        if (obj[0] == -1) {
            Analytics.put(true, "AntivirusScanCloudAgree", "AntivirusCategory")
        } else {
            Analytics.put(false, "AntivirusScanCloud", "AntivirusCategory")
            settingsFragment.cloudPreference!!.isChecked = false
        }
    }
}

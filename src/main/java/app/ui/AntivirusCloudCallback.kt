package app.ui

import app.dialog.AppDialogs
import util.Analytics

// Stores a preference, as util.Analytics.put does.
private fun Analytics.logEvent(value: Any?, key: String, category: String) = put(value, key, category)

internal class AntivirusCloudCallback(private val settingsFragment: AntivirusSettingsFragment) : AppDialogs.DialogAction {
    override fun onResult(vararg obj: Any?) {
        // -1 in the first argument means agree. Any other value unchecks the cloud preference. An
        // empty call throws.
        if (obj[0] == -1) {
            Analytics.logEvent(true, "AntivirusScanCloudAgree", "AntivirusCategory")
        } else {
            Analytics.logEvent(false, "AntivirusScanCloud", "AntivirusCategory")
            settingsFragment.cloudPreference!!.isChecked = false
        }
    }
}

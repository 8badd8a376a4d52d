/*
 * Handles the answer to the accessibility-permission dialog shown from WebProtectionFragment: the
 * positive button opens the system accessibility settings through the fragment's launcher and
 * shows a long toast naming the app, while any other answer unchecks the malicious-site preference
 * and records the refusal in Analytics.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import app.dialog.AppDialogs
import util.Analytics
import com.ralsavo.sd3prj.premium.R

/**
 * Callback for accessibility permission toggle dialog.
 */
class AccessibilityToggleCallback(
    private val fragment: WebProtectionFragment
) : AppDialogs.DialogAction {
    override fun onResult(vararg args: Any?) {
        // args[0] carries the button id, so anything other than BUTTON_POSITIVE, including the
        // negative button, counts as a refusal.
        if (args[0] == DialogInterface.BUTTON_POSITIVE) {
            fragment.accessibilityLauncher.launch(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            Toast.makeText(
                fragment.requireActivity(),
                fragment.getString(
                    R.string.general_enable_feature,
                    fragment.getString(R.string.app_name)
                ),
                Toast.LENGTH_LONG
            ).show()
        } else {
            fragment.maliciousPreference?.isChecked = false
            Analytics.put(
                false,
                "SafeBrowsingWebProtectionCategoryMalicious",
                "SafeBrowsingCategory"
            )
        }
    }
}

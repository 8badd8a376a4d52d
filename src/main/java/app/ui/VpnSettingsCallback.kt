/*
 * When the dialog's positive button is pressed, opens the system VPN settings from the fragment;
 * every other result does nothing.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import app.dialog.AppDialogs

class VpnSettingsCallback(private val fragment: WebProtectionFragment) : AppDialogs.DialogAction {
    override fun onResult(vararg params: Any?) {
        // Throws ArrayIndexOutOfBoundsException if the dialog passes no params.
        if (params[0] == DialogInterface.BUTTON_POSITIVE) {
            val intent = Intent(Settings.ACTION_VPN_SETTINGS).apply {
                // Starts the settings screen in a new task.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            fragment.startActivity(intent)
        }
    }
}

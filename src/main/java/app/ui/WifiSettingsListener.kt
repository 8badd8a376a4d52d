/*
 * Dialog action that, whatever result arrives, opens the system Wi-Fi settings screen from the
 * given fragment.
 */
package app.ui

import android.content.Intent
import android.provider.Settings
import app.dialog.AppDialogs

class WifiSettingsListener(private val fragment: WifiAnalysisMainFragment): AppDialogs.DialogAction{
    override fun onResult(vararg args: Any?) {
        fragment.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }
}

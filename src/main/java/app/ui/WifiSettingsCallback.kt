/*
 * Whatever result values the dialog passes, opens the system Wi-Fi settings from the host
 * fragment.
 */
package app.ui

import android.content.Intent
import android.provider.Settings
import app.dialog.AppDialogs

class WifiSettingsCallback(private val host: WifiAnalysisMainFragment) : AppDialogs.DialogAction {

  override fun onResult(vararg result: Any?) {
    host.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS));
  }

}

/*
 * Dialog action that, on any result, opens the system developer options screen from the host
 * fragment.
 */
package app.ui

import android.content.Intent
import android.provider.Settings
import app.dialog.AppDialogs

class DevSettingsOpener(
    private val host: SystemAnalysisFragment
) : AppDialogs.DialogAction {
    override fun onResult(vararg results: Any?) {
        host.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
    }
}

/*
 * Dialog action that opens the system screen for managing unknown app sources; below Android O,
 * where that settings action does not exist, it does nothing.
 */
package app.ui

import android.content.Intent
import android.os.Build
import android.provider.Settings
import app.dialog.AppDialogs

class UnknownSourcesCallback(private val fragment: SystemAnalysisFragment) : AppDialogs.DialogAction {
    override fun onResult(vararg args: Any?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            fragment.startActivity(intent)
        }
    }
}

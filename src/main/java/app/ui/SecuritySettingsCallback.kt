package app.ui

import android.content.Intent
import android.provider.Settings
import app.dialog.AppDialogs

/**
 * Callback for opening security settings from dialog click.
 */
class SecuritySettingsCallback(
    private val fragment: SystemAnalysisFragment
) : AppDialogs.DialogAction {
    /**
     * Every answer opens the system security settings, and the arguments are ignored.
     */
    override fun onResult(vararg args: Any?) {
        fragment.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
    }
}

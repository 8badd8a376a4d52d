package app.ui

import android.content.Intent
import android.provider.Settings
import app.dialog.AppDialogs

/**
 * Fix action of the root row: root comes with an su manager app, so this opens the list of
 * installed apps, where it can be removed. The arguments are ignored.
 */
class RootCheckCallback(private val fragment: SystemAnalysisFragment) : AppDialogs.DialogAction {
    override fun onResult(vararg args: Any?) {
        fragment.startActivity(Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS))
    }
}

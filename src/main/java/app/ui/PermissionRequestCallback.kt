package app.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import app.dialog.AppDialogs

class PermissionRequestCallback(private val fragment: WifiAnalysisMainFragment) : AppDialogs.DialogAction {

    override fun onResult(vararg params: Any?) {
        // params[0] must be present, or this throws.
        val resultCode = params[0]
        // Only an OK result opens this app's own settings page; any other result does nothing.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            val packageURI = Uri.fromParts("package", fragment.requireContext().packageName, null)
            fragment.settingsLauncher.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI))
        }
    }
}

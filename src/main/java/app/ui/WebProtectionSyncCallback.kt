/*
 * Runs a web protection data deletion when the user confirms it in a dialog.
 */
package app.ui

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import app.dialog.AppDialogs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WebProtectionSyncCallback(
    private val holder: WebProtectionRecordFragment
) : AppDialogs.DialogAction {

    override fun onResult(vararg actions: Any?) {
        // Only the positive button starts the work. Any other button, or a dismissal, does
        // nothing.
        if (actions[0] == DialogInterface.BUTTON_POSITIVE) {
            // Using the fragment's lifecycle scope cancels the job if the fragment is destroyed.
            holder.lifecycleScope.launch(Dispatchers.Main) {
                WebProtectionSyncJob(holder).run()
            }
        }
    }
}

/*
 * Base activity that shows and cleans up the shared dialogs. Its two open hooks run their callback
 * at once unless a subclass overrides them, and onStop dismisses any dialog still showing and then
 * clears the shared reference to it.
 */
package app.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import app.dialog.AppDialogs
import app.license.License
import util.Analytics

open class DialogHostActivity : AppCompatActivity() {

    open fun onServiceReady(service: License.ServiceType, callback: () -> Unit) = callback()

    open fun runCallback(callback: () -> Unit) = callback()

    fun toggleGeneralDialog(callback: () -> Unit) {
        // The value read is cast to Boolean and the dialog gets its inverse as the flag; the
        // callback runs whenever the dialog calls its action, whatever arguments it passes.
        if (!(Analytics.get(false, "GeneralSPSet", "GeneralCategory") as Boolean)) {
            AppDialogs.showPasswordDialog(this, true, AppDialogs.DialogAction { callback() })
        } else {
            AppDialogs.showPasswordDialog(this, false, AppDialogs.DialogAction { callback() })
        }
    }

    val LifecycleOwner.lifecycleScope: LifecycleCoroutineScope
        get() = lifecycle.coroutineScope

    override fun onStop() {
        super.onStop()
        AppDialogs.currentDialog.let {
            if (it != null && it.isShowing) AppDialogs.currentDialog?.dismiss()
        }
        AppDialogs.currentDialog = null
    }
}

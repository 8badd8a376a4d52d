/*
 * Dialog action that launches a coroutine in the owning fragment's lifecycle scope and runs the
 * fragment's deleteRecords on the IO dispatcher, so the coroutine is cancelled if that lifecycle
 * is destroyed.
 */
package app.ui

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import app.dialog.AppDialogs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SmsGuardRefreshCallback(val owner: SmsGuardRecordFragment) : AppDialogs.DialogAction {

    override fun onResult(vararg args: Any?) {
        // Only the positive button deletes. Empty args throws.
        if (args[0] == DialogInterface.BUTTON_POSITIVE) {
            val scope = owner.lifecycleScope
            scope.launch(Dispatchers.Main) {
                withContext(Dispatchers.IO) {
                    owner.deleteRecords()
                }
            }
        }
    }
}

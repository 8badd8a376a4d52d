/*
 * Shows a success dialog for a finished contacts backup or restore, then resets the progress
 * display and the operation flags. A small class exposes the same step as run().
 */
package app.ui

import app.dialog.AppDialogs
import com.ralsavo.sd3prj.premium.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import util.Analytics

suspend fun ContactsMainFragment.showSuccessResult() {
    delay(1000)
    AppDialogs.showMessageResDialog(
        requireActivity(),
        if (isBackingUp) R.string.datamanager_contacts_backup_success else R.string.datamanager_contacts_restore_success,
        false,
        null
    )
    binding!!.circularProgressBar.setProgressWithAnimation(0f, 500L)
    binding!!.progressText.text = null
    if (isBackingUp) {
        // A stored time of 0 means no backup was recorded and shows as a dash. Any other value is
        // formatted as a local date and time.
        val backupTime = Analytics.getValue(0L, "DataManagerContactsRemoteBackupTime", "DataManagerCategory") as Long
        binding!!.backupTimeText.text = if (backupTime == 0L) "-" else {
            SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(Date(backupTime))
        }
    }
    // Both flags are cleared together, whichever operation finished.
    isBackingUp = false
    isRestoring = false
}

class ContactsMainFragmentShowSuccessContinuation(private val fragment: ContactsMainFragment) {
    suspend fun run() = fragment.showSuccessResult()
}

// Reads a stored preference, as util.Analytics.get does.
private fun Analytics.getValue(default: Any?, key: String, category: String) = get(default, key, category)

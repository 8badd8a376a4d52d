/*
 * Reports a failed contacts backup or restore, then resets the progress ring, the status text and
 * both operation flags; the class runs the same steps through run().
 */
package app.ui

import app.dialog.AppDialogs
import com.ralsavo.sd3prj.premium.R

suspend fun ContactsMainFragment.showFailedResult() {
    AppDialogs.showMessageResDialog(
        requireActivity(),
        if (isBackingUp) R.string.datamanager_contacts_backup_failed
        else R.string.datamanager_contacts_restore_failed,
        false,
        null
    )
    binding.circularProgressBar.setProgressWithAnimation(
        0f,
        500L
    )
    binding.statusText.text = null
    isBackingUp = false
    isRestoring = false
}

class ContactsFailedResultCoroutine(private val fragment: ContactsMainFragment) {
    suspend fun run() = fragment.showFailedResult()
}

/*
 * Reports an empty contacts backup or restore result, then resets the progress ring, the status
 * text and both operation flags.
 */
package app.ui

import app.dialog.AppDialogs
import com.ralsavo.sd3prj.premium.R

suspend fun ContactsMainFragment.showEmptyResult() {
    AppDialogs.showMessageResDialog(
        requireActivity(),
        if (isBackingUp) R.string.datamanager_contacts_backup_empty
        else R.string.datamanager_contacts_restore_empty,
        false,
        null
    )
    binding.circularProgressBar.setProgressWithAnimation(
        0f,
        500L
    )
    binding.statusText.text = null
    // Cleared only after the message above has read it.
    isBackingUp = false
    isRestoring = false
}

suspend fun ContactsEmptyResultCoroutine(fragment: ContactsMainFragment) = fragment.showEmptyResult()

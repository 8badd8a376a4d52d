/*
 * Runs a contacts backup as export, compress, encrypt and upload, in that order, because each step
 * works on the previous step's output. A failing step throws, and the single catch at the end logs
 * the message and runs ContactsFailedResultCoroutine on the main thread. After a successful
 * upload, the encrypted file is deleted, the start time is stored, and the success continuation
 * runs on the main thread.
 */
package app.ui

import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.credential.CredentialFET
import com.ralsavo.sd3prj.security.credential.CredentialSCS
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logger.Logger
import util.Analytics

class ContactsBackupCoroutine(private val owner: ContactsMainFragment) {
    suspend fun run() {
        // This is the value stored under the remote backup time key, so the key holds the start
        // timestamp, not a duration.
        val startTime = System.currentTimeMillis()
        try {
            val result = owner.exportContacts()
            // A result of 0 goes to showEmptyResultOnMain. Any other result continues to the remote upload
            // path.
            if (result == 0) {
                owner.showEmptyResultOnMain()
            } else if (!owner.compressBackupFile()) {
                throw Exception("Compress file failed")
            } else if (!owner.encryptBackupFile()) {
                throw Exception("Encrypt file failed")
            } else {
                // Fixed name in the app's files directory; it must be the output of
                // encryptBackupFile.
                val file = File(owner.requireContext().filesDir, "encryptbackupcontact.gz")
                if (!file.exists()) {
                    throw FileNotFoundException("Encrypt file is not exist")
                }
                var scs = CredentialSCS.getInstance()
                // Refresh the SCS credential when it is missing or expired
                if (scs == null || scs.isExpired()) {
                    // If the token refresh reports failure, scs keeps its old value and the check
                    // below throws.
                    if (APIService.getSCSToken()) {
                        scs = CredentialSCS.getInstance()
                    }
                }
                // Checked again because a refresh can still leave no credential, or an expired
                // one.
                if (scs == null || scs.isExpired()) {
                    throw Exception("SCS credential is invalid")
                }
                val fet = CredentialFET.getInstance()
                if (fet == null || fet.uid.isEmpty()) {
                    throw Exception("FET credential is invalid")
                }
                // The upload uses the SCS ticket and the FET uid together, so both checks above
                // must pass first.
                if (!APIService.getContactsBackup(scs.ticket, fet.uid, file)) {
                    throw Exception("SCS return error")
                } else if (!file.delete()) {
                    throw Exception("Delete file failed")
                } else {
                    Analytics.putValue(startTime, "DataManagerContactsRemoteBackupTime",
                        "DataManagerCategory")
                    withContext(Dispatchers.Main) {
                        ContactsMainFragmentShowSuccessContinuation(owner).run()
                    }
                }
            }
        } catch (exception: Exception) {
            Logger.error("Error: ${exception.message}")
            withContext(Dispatchers.Main) {
                ContactsFailedResultCoroutine(owner).run()
            }
        }
    }
}

// Stores a preference, as util.Analytics.put does.
private fun Analytics.putValue(value: Any?, key: String, category: String) = put(value, key, category)

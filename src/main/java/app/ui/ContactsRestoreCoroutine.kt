package app.ui

import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.credential.CredentialFET
import com.ralsavo.sd3prj.security.credential.CredentialSCS
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileNotFoundException
import logger.Logger

/**
 * Refreshes credentials, then downloads, decrypts, decompresses and imports. When there is nothing
 * to restore, it runs a backup instead. Every failure ends in failedResult on the main thread.
 */
internal suspend fun ContactsMainFragment.doRestore() {
    try {
        // Check valid of credential
        var credential = CredentialSCS.getInstance()
        // The token is fetched at most once, and the instance is reread only when the fetch
        // reports success.
        if(credential == null || credential.isExpired) {
            // Get token
            if(APIService.getSCSToken())
                credential = CredentialSCS.getInstance()
        }

        // Token is still invalid
        if(credential == null || credential.isExpired)
            throw Exception("SCS credential is invalid")

        // Check FET credential
        val credentialFET = CredentialFET.getInstance()
        if(credentialFET == null || credentialFET.uid.isEmpty())
            throw Exception("FET credential is invalid")

        // Delete encrypt contacts file
        val encryptFilePath = File(requireContext().filesDir, "encryptbackupcontact.gz")
        // Remove any earlier download so a leftover file from a previous run is never decrypted.
        if(encryptFilePath.exists()) encryptFilePath.delete()

        // Download backup file
        val result = APIService.getContactsRestore(credential.ticket, credentialFET.uid, encryptFilePath)
        // -1 is treated as failure. Values other than -1 and 0 go on to decryption.
        if(result == -1) throw Exception("Contacts file is invalid")

        // Result 0: skip restoring and run the backup
        if(result == 0) { doBackup(); return }

        // Start decrypt the file
        if(decryptBackupFile().not())
            throw Exception("Decrypt file failed")

        // Start decompress the file
        if(decompressBackupFile().not())
            throw Exception("Decompress file failed")

        // Check the decompressed file exists
        val jsonFile = File(requireContext().filesDir, "backupcontact")
        if(jsonFile.exists().not())
            throw FileNotFoundException("Encrypt file is not exist")

        // Start import contacts
        val count = importContacts()
        // When no contacts are imported, a backup runs and the decompressed file is left in place.
        if(count == 0) {
            // Start backup
            doBackup()
            return
        }

        // Success is shown only after the decompressed file is deleted.
        if(jsonFile.delete().not())
            throw Exception("Delete file failed")
        withContext(Dispatchers.Main) { showSuccess(this@doRestore) }
    } catch (e: Exception) {
        Logger.error("Error: ${e.message}")
        withContext(Dispatchers.Main) { failedResult(this@doRestore) }
    }
}

private val CredentialSCS.isExpired: Boolean
    get() = isExpired()

private suspend fun showSuccess(fragment: ContactsMainFragment) = fragment.showSuccessResult()

private suspend fun failedResult(fragment: ContactsMainFragment) = fragment.showFailedResult()

internal suspend fun ContactsRestoreCoroutine(fragment: ContactsMainFragment) = fragment.doRestore()

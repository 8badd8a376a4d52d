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
 * to restore, it shows the empty result. Every failure ends in failedResult on the main thread.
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

        // Result 0: no backup is stored, so there is nothing to restore
        if(result == 0) { showEmptyResultOnMain(); return }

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
        // The whole file is read first: importContacts replaces the device's contacts as it goes
        checkBackupFile(jsonFile)

        // Start import contacts
        val count = importContacts()
        // None imported: the empty result is shown, and the decompressed file is left in place.
        if(count == 0) {
            showEmptyResultOnMain()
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

// Each section of a contact, with the fields each of its lines needs
private val backupSections = listOf("PHONE" to 2, "EMAIL" to 2, "NOTE" to 1, "POSTAL" to 7, "IM" to 2, "ORG" to 2)

/** Throws at the first fault importContacts would meet in [file], before it deletes any contact. */
private fun checkBackupFile(file: File) = file.bufferedReader(Charsets.UTF_8).use { reader ->
    val header = reader.readLine()?.split(";") ?: throw Exception("BEGIN")
    // Without BEGIN importContacts reads nothing
    if (header[0] != "BEGIN") return@use
    header[1].toInt()
    header[2].toInt()
    var line = reader.readLine()
    while (line != null && line != "END") {
        if (line == "CONTACT_BEGIN") {
            reader.readLine() ?: throw Exception("CONTACT_BEGIN")
            for ((section, fields) in backupSections) {
                if (reader.readLine() != "${section}_BEGIN") throw Exception("${section}_BEGIN")
                line = reader.readLine()
                while (line != "${section}_END") {
                    if (line == null || line.split(";").size < fields) throw Exception("${section}_END")
                    line = reader.readLine()
                }
            }
            if (reader.readLine() != "CONTACT_END") throw Exception("CONTACT_END")
        }
        line = reader.readLine()
    }
}

private val CredentialSCS.isExpired: Boolean
    get() = isExpired()

private suspend fun showSuccess(fragment: ContactsMainFragment) = fragment.showSuccessResult()

private suspend fun failedResult(fragment: ContactsMainFragment) = fragment.showFailedResult()

internal suspend fun ContactsRestoreCoroutine(fragment: ContactsMainFragment) = fragment.doRestore()

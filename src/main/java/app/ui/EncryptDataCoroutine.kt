package app.ui

import android.net.Uri
import app.storage.SingleStorageDocument
import app.storage.StorageDocument
import app.storage.createChild
import app.storage.findChild
import app.ui.EncryptionBrowserFragment.FileData
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URLDecoder
import logger.Logger

/**
 * Returns the new file's data on success, or null after logging when any check or the stream
 * processing fails.
 */
suspend fun encryptData(browserFragment: EncryptionBrowserFragment, fileData: FileData): FileData? {
    // Type 2 is a plain file path, type 3 a document URI.
    if (fileData.type == 2) {
        val inputFile = File(fileData.path)
        if (!inputFile.exists()) {
            Logger.error("Error: File is not exist")
            return null
        }
        // When isEncrypt is true, the last 9 characters (a dot plus the 8-character marker) are
        // cut from the path, e.g. a 20-character path becomes 11 characters.
        val outputFile = if (fileData.isEncrypt) File(
            fileData.path.substring(0, fileData.path.length - "ralsavo".length - 1)
        ) else File(fileData.path + ".ralsavo")

        // An existing output is never overwritten.
        if (outputFile.exists()) {
            Logger.error("Error: Output file has existed already")
            return null
        }

        if (!outputFile.createNewFile()) {
            Logger.error("Error: Output file cannot be created")
            return null
        }

        val isDecrypt = !fileData.isEncrypt

        // processStream receives the inverse of isEncrypt.
        return if (browserFragment.processStream(FileInputStream(inputFile), FileOutputStream(outputFile), !fileData.isEncrypt)) {
            // The source is removed only after processing succeeds; if that delete fails the
            // output is removed too, so just one copy remains.
            if (inputFile.delete()) {
                return FileData(outputFile.path, outputFile.name, 2, isDecrypt)
            } else {
                outputFile.delete()

                null
            }
        } else {
            Logger.error("Error: Key is incorrect")
            outputFile.delete()

            null
        }
    } else if (fileData.type == 3) {
        val requestFile = SingleStorageDocument(browserFragment.requireContext(), Uri.parse(fileData.path))
        // A null or empty display name is treated like a missing file.
        if (!requestFile.exists() || requestFile.getName()?.isEmpty() != false) {
            Logger.error("Error: File is not exist")
            return null
        }
        var outputParent = StorageDocument.fromTree(browserFragment.requireContext(), requestFile.uri)
        // Walk down from the tree root along the segments after the last ':' of the decoded path.
        val decodePath = URLDecoder.decode(fileData.path, Charsets.UTF_8.toString())
        // Segments come from the text after the last ':', e.g. "a:b/c" gives "b" then "c"; any
        // missing segment makes outputParent null.
        for (childPath in decodePath.substring(decodePath.lastIndexOf(":") + 1).split("/")) {
            outputParent = outputParent?.findChild(childPath)
        }
        // The walk ends on the file itself; its folder is the output's parent.
        outputParent = outputParent?.parentFile

        if (outputParent == null || !outputParent!!.exists()) {
            Logger.error("Error: Parent file is not exist")
            return null
        }

        val isDecrypt = !fileData.isEncrypt
        // When isEncrypt is true the name must contain the marker; otherwise indexOf returns -1
        // and substring throws.
        val outputFileName = if (fileData.isEncrypt) requestFile.getName()!!.substring(0, requestFile.getName()!!.indexOf(".ralsavo")) else requestFile.getName() + ".ralsavo"

        if (outputParent!!.findChild(outputFileName) == null) {
            // A failed child creation returns null without logging.
            val outputFile = outputParent!!.createChild(outputFileName) ?: return null
            return if (browserFragment.processStream(browserFragment.requireContext().contentResolver.openInputStream(requestFile.uri)!!,
                                     browserFragment.requireContext().contentResolver.openOutputStream(outputFile.getUri())!!, !fileData.isEncrypt)) {
                if (requestFile.delete()) {
                    return FileData(outputFile.getUri().toString(), outputFile.getName()!!, 3, isDecrypt)
                } else {
                    // The new output is removed when the source cannot be deleted, leaving only
                    // the original.
                    outputFile.delete()
                }
                null
            } else {
                Logger.error("Error: Key is incorrect")
                outputFile.delete()
                null
            }
        } else {
            Logger.error("Error: Output file has existed already")
            return null
        }
    }

    return null
}

suspend fun EncryptDataCoroutine(fileData: FileData, browserFragment: EncryptionBrowserFragment) =
    encryptData(browserFragment, fileData)

/*
 * Encrypts or decrypts one file, replacing the original with the result. It builds the output name
 * by adding or removing the ".ralsavo" marker and creates the output next to the input. It then
 * streams the input through browserFragment.processStream and deletes the input on success. Two
 * storage kinds are handled: a plain file path and a document URI resolved through DocumentFile.
 * Each failure is logged and returns null, and any output already created is removed; success
 * returns a new FileData for the output with isEncrypted flipped.
 */
package app.ui

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.ui.EncryptionBrowserFragment.FileData
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URLDecoder
import logger.Logger

suspend fun encryptData(browserFragment: EncryptionBrowserFragment, fileData: FileData): FileData? {
    // Type 2 is a plain file path, type 3 a document URI.
    if (fileData.type == 2) {
        val inputFile = File(fileData.path)
        if (!inputFile.exists()) {
            Logger.error("Error: File is not exist")
            return null
        }
        // When isEncrypted is true, the dot and the marker are cut from the path, e.g.
        // "a.txt.ralsavo" becomes "a.txt".
        val outputFile = if (fileData.isEncrypted) File(
            fileData.path.substring(0, fileData.path.length - "ralsavo".length - 1)
        ) else File(fileData.path + ".ralsavo")

        // An existing output is never overwritten; for example, encrypting "a.txt" while
        // "a.txt.ralsavo" exists returns null.
        if (outputFile.exists()) {
            Logger.error("Error: Output file has existed already")
            return null
        }

        if (!outputFile.createNewFile()) {
            Logger.error("Error: Output file cannot be created")
            return null
        }

        // The output's flag is the opposite of the input's: encrypting a plain file yields an
        // encrypted output, and decrypting yields a plain one.
        val isOutputEncrypted = !fileData.isEncrypted

        // processStream receives the inverse of isEncrypted.
        return if (browserFragment.processStream(FileInputStream(inputFile), FileOutputStream(outputFile), !fileData.isEncrypted)) {
            // The input is deleted only after processStream reports success; if that delete fails,
            // the new output is removed, so the input stays as the only copy.
            if (inputFile.delete()) {
                return FileData(outputFile.path, outputFile.name, 2, isOutputEncrypted)
            } else {
                outputFile.delete()

                null
            }
        } else {
            // A false result from processStream is reported as a wrong key, and the partly written
            // output is removed.
            Logger.error("Error: Key is incorrect")
            outputFile.delete()

            null
        }
    } else if (fileData.type == 3) {
        val requestFile = DocumentFile.fromSingleUri(browserFragment.requireContext(), Uri.parse(fileData.path))!!
        // A null name and an empty name are treated alike, because `?.isEmpty() != false` is true
        // for both.
        if (!requestFile.exists() || requestFile.getName()?.isEmpty() != false) {
            Logger.error("Error: File is not exist")
            return null
        }
        var outputParent = DocumentFile.fromTreeUri(browserFragment.requireContext(), requestFile.uri)
        // Walk down from the tree root along the segments after the last ':' of the decoded path.
        val decodePath = URLDecoder.decode(fileData.path, Charsets.UTF_8.toString())
        // For example, a decoded path ending in "primary:Docs/a.txt" gives the segments "Docs" and
        // "a.txt", each looked up as a child of the previous one.
        for (childPath in decodePath.substring(decodePath.lastIndexOf(":") + 1).split("/")) {
            outputParent = outputParent?.findFile(childPath)
        }
        // The walk ends on the file itself; its folder is the output's parent.
        outputParent = outputParent?.parentFile

        // A null here means some segment was not found along the walk or the file had no parent.
        if (outputParent == null || !outputParent!!.exists()) {
            Logger.error("Error: Parent file is not exist")
            return null
        }

        val isOutputEncrypted = !fileData.isEncrypted
        // When isEncrypted is true the name must contain the marker; otherwise indexOf returns -1
        // and substring throws.
        val outputFileName = if (fileData.isEncrypted) requestFile.getName()!!.substring(0, requestFile.getName()!!.indexOf(".ralsavo")) else requestFile.getName() + ".ralsavo"

        // The output is created only when the folder has no child with that name; a null from
        // createFile also ends with null.
        if (outputParent!!.findFile(outputFileName) == null) {
            val outputFile = outputParent!!.createFile("application/octet-stream", outputFileName) ?: return null
            // Both streams are opened through the content resolver, and success and failure are
            // handled as in the file-path branch.
            return if (browserFragment.processStream(browserFragment.requireContext().contentResolver.openInputStream(requestFile.uri)!!,
                                     browserFragment.requireContext().contentResolver.openOutputStream(outputFile.getUri())!!, !fileData.isEncrypted)) {
                // The requested document is deleted only after success; if that fails, the output
                // is removed and the method falls through to null.
                if (requestFile.delete()) {
                    return FileData(outputFile.getUri().toString(), outputFile.getName()!!, 3, isOutputEncrypted)
                } else {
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

    // Any type other than 2 or 3 produces null.
    return null
}

/**
 * Calls encryptData with the arguments swapped and returns its result unchanged.
 */
suspend fun EncryptDataCoroutine(fileData: FileData, browserFragment: EncryptionBrowserFragment) =
    encryptData(browserFragment, fileData)

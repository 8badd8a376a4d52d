package app.ui

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * Checks on a single document (a scanned file reached through the storage access framework).
 */
object DocumentUtils {
    fun exists(context: Context, uri: Uri): Boolean = DocumentFile.fromSingleUri(context, uri)?.exists() == true

    fun canWrite(context: Context, uri: Uri): Boolean = DocumentFile.fromSingleUri(context, uri)?.canWrite() == true
}

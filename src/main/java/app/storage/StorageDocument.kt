package app.storage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/** The document at [uri] (DocumentFile.fromSingleUri). */
fun SingleStorageDocument(context: Context, uri: Uri): DocumentFile =
    DocumentFile.fromSingleUri(context, uri)!!

/** Documents of a tree the user granted. */
object StorageDocument {
    /** The root of the tree [uri] belongs to (DocumentFile.fromTreeUri). */
    fun fromTree(context: Context, uri: Uri): DocumentFile? = DocumentFile.fromTreeUri(context, uri)
}

/** The child named [name], or null. */
fun DocumentFile.findChild(name: String): DocumentFile? = findFile(name)

/** A new binary file named [name] in this folder, or null when it cannot be made. */
fun DocumentFile.createChild(name: String): DocumentFile? = createFile("application/octet-stream", name)

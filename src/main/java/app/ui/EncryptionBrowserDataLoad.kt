/*
 * Reads the children of the fragment's current folder, marks which files carry an encryption
 * header, sorts them, and replaces the fragment's adapter contents on the main thread. On Android
 * 10 without legacy storage, currentPath is a tree URI walked with DocumentFile; otherwise it is a
 * plain file path read with File. Directories get type 1; files get type 3 on the tree branch and
 * type 2 on the path branch.
 */
package app.ui

import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.View
import androidx.documentfile.provider.DocumentFile
import com.ralsavo.sd3prj.security.LCApplication
import java.io.File
import java.io.FileInputStream
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun EncryptionBrowserDataLoad(fragment: EncryptionBrowserFragment) {
    // A null or empty path returns at once and leaves the adapter as it was.
    if (fragment.currentPath.isNullOrEmpty()) return
    val files: MutableList<EncryptionBrowserFragment.FileData> = ArrayList()
    // Android 10 with scoped storage: browse through the Storage Access Framework
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        var documentFile: DocumentFile? = DocumentFile.fromTreeUri(fragment.requireContext(), Uri.parse(fragment.currentPath))
        if (null != documentFile && documentFile.exists() && documentFile.isDirectory && documentFile.canRead()) {
            var strPath = URLDecoder.decode(fragment.currentPath, Charsets.UTF_8.toString())
            // A decoded path ending in ":" names the tree root itself, so no descent is needed.
            if (!strPath.endsWith(":")) {
                // descend from the tree root to the folder named in the path
                strPath = strPath.substring(strPath.lastIndexOf(":") + 1)
                val paths = strPath.split("/".toRegex()).toTypedArray()
                for (path in paths) {
                    // Once a segment is not found, documentFile stays null, later segments are
                    // skipped and nothing is listed.
                    if (null != documentFile) documentFile = documentFile.findFile(path)
                }
            }
            if (null != documentFile) {
                for (file in documentFile.listFiles()) {
                    // Virtual documents are left out of the list.
                    if (file.isVirtual) continue
                    files.add(
                        EncryptionBrowserFragment.FileData(
                            file.uri.toString(),
                            file.name!!,
                            if (file.isDirectory) 1 else 3,
                            file.isFile && fragment.hasEncryptionHeader(LCApplication.instance.contentResolver.openInputStream(file.uri))
                        )
                    )
                }
            }
        }
    } else {
        val documentFile = File(fragment.currentPath!!)
        if (documentFile.exists() && documentFile.isDirectory && documentFile.canRead()) {
            val children = documentFile.listFiles()
            if (null != children) {
                for (file in children) {
                    // Hidden entries are left out of the list.
                    if (file.isHidden) continue
                    files.add(
                        EncryptionBrowserFragment.FileData(
                            file.absolutePath,
                            file.name,
                            if (file.isDirectory) 1 else 2,
                            file.isFile && fragment.hasEncryptionHeader(FileInputStream(file))
                        )
                    )
                }
            }
        }
    }
    // Ordering comes from FileData's own comparison.
    files.sort()
    withContext(Dispatchers.Main) {
        // The old count is taken before clearing so the removal notice covers every previous row.
        val count: Int = fragment.contentAdapter.itemCount
        fragment.contentAdapter.items.clear()
        fragment.contentAdapter.notifyItemRangeRemoved(0, count)
        fragment.contentAdapter.items.addAll(files)
        fragment.contentAdapter.notifyItemRangeInserted(0, fragment.contentAdapter.itemCount)
        // The empty-state text shows only when no entries were found.
        fragment.binding!!.emptyText.visibility = if (fragment.contentAdapter.itemCount == 0) View.VISIBLE else View.GONE
    }
}

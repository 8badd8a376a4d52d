/*
 * Looks up the finished download by its id. Only when it succeeded and has a local URI does it
 * start AvScanService with a file scan. A file URI is passed as its path, and any other URI as its
 * full string.
 */
package app.receiver

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ralsavo.sd3prj.security.service.AvScanService
import com.ralsavo.sd3prj.security.service.ScanType

/** A download that finished: its file is scanned, by path or as a document URI. */
class DownloadCompleteReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // query may return null, which skips everything. use closes the cursor on every return
        // below.
        manager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
            if (!cursor.moveToFirst() ||
                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL
            ) return
            // A download with no local URI is not scanned.
            val uri = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)) ?: return)
            val avScanIntent = Intent(context, AvScanService::class.java).apply {
                putExtra("scanType", ScanType.FILE.ordinal)
                putExtra("scanFilePath", if (uri.scheme == ContentResolver.SCHEME_FILE) uri.path else uri.toString())
            }
            context.startService(avScanIntent)
        }
    }
}

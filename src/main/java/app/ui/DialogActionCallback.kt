/*
 * Carries out the dialog button chosen for one scan result row. onResult reads the pressed button
 * from its first parameter: the neutral button removes the app or file, and any other value sends
 * a report. Removal depends on the file type: a non-system app opens the system uninstall screen,
 * a system app gets a toast, a plain file is deleted through File and a content document through
 * DocumentsContract. A successful file or document deletion rebinds the row so it shows as gone.
 * Reporting runs in the fragment's lifecycle scope on the main thread, shows the fragment's
 * progress bar around APIService.getAvReport, and on success appends the path to the
 * AntivirusScanReport preference the fragment reads.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.api.APIService
import java.io.File
import app.dialog.AppDialogs.DialogAction
import av.scan.AvScanFile
import av.scan.AvScanResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.Analytics

/**
 * The fragment, row position and item are captured when the dialog is opened and used for
 * whichever button is pressed.
 */
class DialogActionCallback(
    private val fragment: AvScanResultFragment,
    private val position: Int,
    private val item: AvScanResult
) : DialogAction {

    override fun onResult(vararg parameters: Any?) {
        // parameters must hold at least one value, or this throws; any value other than
        // BUTTON_NEUTRAL, such as the negative button, takes the report path.
        if (parameters[0] == DialogInterface.BUTTON_NEUTRAL) {
            val avScanFile = item.avScanFile
            when (avScanFile.fileType) {
                AvScanFile.FileType.PACKAGE_INFO -> {
                    try {
                        fragment.requireContext().packageManager.getPackageInfo(
                            avScanFile.packageName,
                            PackageManager.GET_DISABLED_COMPONENTS
                        ).applicationInfo.run {
                            // Only apps without FLAG_SYSTEM are sent to uninstall; for a system
                            // app the toast joins the app name with the failure text.
                            if ((flags and ApplicationInfo.FLAG_SYSTEM) == 0) {
                                // ACTION_DELETE with a package: URI opens the system uninstall
                                // prompt; the row is not refreshed here.
                                Uri.fromParts("package", avScanFile.packageName, null)
                                    .also {
                                        fragment.requireActivity()
                                            .startActivity(Intent(Intent.ACTION_DELETE, it))
                                    }
                            } else {
                                Toast.makeText(
                                    fragment.requireActivity(),
                                    "${avScanFile.appName} ${
                                        fragment.getString(
                                            R.string.antivirus_scan_result_delete_app_fail
                                        )
                                    }",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                    }
                }

                AvScanFile.FileType.FILE -> {
                    val file = File(avScanFile.path)
                    // A missing file gets a failure toast; an existing file that cannot be written
                    // is skipped without a message.
                    if (!file.exists()) {
                        Toast.makeText(
                            fragment.requireActivity(),
                            R.string.antivirus_scan_result_delete_fail,
                            Toast.LENGTH_LONG
                        ).show()
                    } else if (file.canWrite()) {
                        var isDeleted = false
                        val path = file.path
                        try {
                            File(path).run {
                                if (exists()) {
                                    isDeleted = delete()
                                    LCApplication.getInstance().sendBroadcast(
                                        Intent(
                                            Intent.ACTION_MEDIA_MOUNTED,
                                            Uri.parse(Environment.getExternalStorageDirectory().toString() + "file://")
                                        )
                                    )
                                }
                            }
                        } catch (ex: SecurityException) {
                            // On a SecurityException the path is passed to the media scanner
                            // instead.
                            MediaScannerConnection.scanFile(
                                LCApplication.getInstance().applicationContext,
                                arrayOf(path),
                                null,
                                null
                            )
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                        // Rebinding the row lets onBindViewHolder see the file gone and hide its
                        // arrow.
                        if (isDeleted) {
                            fragment.contentAdapter.notifyItemChanged(position)
                        }
                    }
                }

                AvScanFile.FileType.DOCUMENT_FILE -> {
                    val context = fragment.requireContext()
                    val uri = Uri.parse(avScanFile.path)
                    val exists = DocumentUtils.exists(context, uri)
                    if (!exists) {
                        Toast.makeText(
                            fragment.requireActivity(),
                            R.string.antivirus_scan_result_delete_fail,
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // A document that cannot be written is skipped; errors from deleteDocument
                        // are swallowed, leaving isDeleted false and the row unchanged.
                        val canWrite = DocumentUtils.canWrite(context, uri)
                        if (canWrite) {
                            var isDeleted = false
                            try {
                                isDeleted =
                                    DocumentsContract.deleteDocument(context.contentResolver, uri)
                            } catch (ex: Exception) {
                                // Nothing to do.
                            }

                            if (isDeleted) {
                                fragment.contentAdapter.notifyItemChanged(position)
                            }
                        }
                    }
                }

                else -> {
                    // Nothing to do.
                }
            }
        } else {
            // The lifecycle scope is cancelled when the fragment is destroyed; the main dispatcher
            // lets this block touch the progress bar and show toasts.
            fragment.lifecycleScope.launch(context = Dispatchers.Main) {
                val avScanFile = item.avScanFile

                fragment.showProgress(true)
                val success = APIService.getAvReport(avScanFile)
                if (success) {
                    Toast.makeText(
                        fragment.requireActivity(),
                        R.string.antivirus_scan_result_action_report_success,
                        Toast.LENGTH_LONG
                    ).show()

                    // Appends the path and a ';' to the stored string, so "/a.apk;" becomes
                    // "/a.apk;/b.apk;", the form the fragment splits on ';'.
                    val fileNames = Analytics.get("", "AntivirusScanReport", "AntivirusCategory") as String

                    Analytics.put(
                        StringBuilder(fileNames)
                            .append(item.avScanFile.path).append(';').toString(),
                        "AntivirusScanReport",
                        "AntivirusCategory"
                    )
                } else {
                    Toast.makeText(
                        fragment.requireActivity(),
                        R.string.antivirus_scan_result_action_report_failed,
                        Toast.LENGTH_LONG
                    ).show()
                }

                // Hidden after either outcome.
                fragment.showProgress(false)
            }
        }
    }
}

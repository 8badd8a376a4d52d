/*
 * Confirms and deletes one file flagged by a scan, using the "fileName", "filePath" and "fileType"
 * extras read in onCreate. Each onResume shows a message dialog. A positive answer deletes either
 * a plain file path or a document URI, as chosen by the AvScanFile.FileType name. Every outcome
 * ends in a toast or a plain finish.
 */
package com.ralsavo.sd3prj.security.view

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.widget.Toast
import com.ralsavo.sd3prj.premium.R
import app.dialog.AppDialogs
import java.io.File
import av.scan.AvScanFile
import app.ui.DocumentUtils
import app.ui.DialogHostActivity

class FileDeleteActivity : DialogHostActivity() {
    private var fileName: String? = null
    private var filePath: String? = null
    private var fileType: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fileName = intent.getStringExtra("fileName")
        filePath = intent.getStringExtra("filePath")
        fileType = intent.getStringExtra("fileType")
    }

    override fun onResume() {
        super.onResume()
        // If any extra is null or empty, the fail toast is shown and the screen finishes before
        // any dialog appears.
        if (fileName.isNullOrEmpty() || filePath.isNullOrEmpty() || fileType.isNullOrEmpty()) {
            Toast.makeText(
                this,
                R.string.antivirus_scan_result_delete_fail,
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }
        // The name is shortened only for display. For example, a 20-character name becomes its
        // first 15 characters plus "...", 18 characters in all.
        if (fileName!!.length > 15) {
            fileName = fileName!!.substring(0, 15) + "..."
        }
        AppDialogs.showMessageDialog(
            this,
            fileName + " " + getString(R.string.antivirus_scan_result_single_malware) + "\n" + getString(
                R.string.antivirus_scan_result_delete
            ),
            true,
            object : AppDialogs.DialogAction {
                override fun onResult(vararg params: Any?) {
                    // Any result other than the positive button just closes the screen without
                    // deleting.
                    if (params[0] == DialogInterface.BUTTON_POSITIVE) {
                        var delete = false
                        // valueOf throws IllegalArgumentException if the extra is not the exact
                        // name of a FileType constant.
                        val type = AvScanFile.FileType.valueOf(fileType!!)
                        when (type) {
                            // Nothing is deleted for package entries, so delete stays false and
                            // the fail toast is shown.
                            AvScanFile.FileType.PACKAGE_INFO -> {
                            }

                            AvScanFile.FileType.FILE -> {
                                val file: File = File(filePath!!)
                                // Short-circuit evaluation tries delete() only on an existing,
                                // writable file; a false result from any step counts as failure.
                                if (file.exists() && file.canWrite() && file.delete()) {
                                    delete = true
                                }
                            }

                            AvScanFile.FileType.DOCUMENT_FILE -> {
                                // For document files, filePath holds a content URI string rather
                                // than a filesystem path.
                                val docUri = Uri.parse(filePath!!)
                                if (DocumentUtils.exists(
                                        this@FileDeleteActivity,
                                        docUri
                                    ) && DocumentUtils.canWrite(
                                        this@FileDeleteActivity,
                                        docUri
                                    )
                                ) {
                                    // Exceptions from deleteDocument are swallowed, leaving delete
                                    // false and producing the fail toast.
                                    try {
                                        if (DocumentsContract.deleteDocument(
                                                contentResolver,
                                                docUri
                                            )
                                        ) {
                                            delete = true
                                        }
                                    } catch (ex: Exception) {
                                        // ignore
                                    }
                                }
                            }
                        }

                        if (delete) {
                            Toast.makeText(
                                this@FileDeleteActivity,
                                R.string.antivirus_scan_result_delete_success,
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            Toast.makeText(
                                this@FileDeleteActivity,
                                R.string.antivirus_scan_result_delete_fail,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        // Both dialog branches finish the activity, so the dialog is answered at
                        // most once per launch.
                        finish()
                    } else {
                        finish()
                    }
                }
            })
    }
}

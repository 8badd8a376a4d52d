/*
 * Runs one malware scan per start command, chosen by the intent's scanType extra: an installed
 * package, the device storage, or a single file given as a path or document URI. onStartCommand
 * hands a ScanStartCallback to the licence check, and when that callback is invoked it launches
 * runScan on the main-thread scope. runScan holds a mutex for the whole scan, so scans from
 * several start commands run one after another. Before scanning, it makes sure the engine fetched
 * in onCreate has its database loaded and is neither querying nor updating. The scan work itself
 * is moved to the IO dispatcher, and onDestroy cancels the scope and three notices by fixed id.
 */
package com.ralsavo.sd3prj.security.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.IBinder
import android.provider.DocumentsContract
import androidx.core.app.NotificationManagerCompat
import androidx.documentfile.provider.DocumentFile
import antivirus.background.DownloadScanCoroutine
import antivirus.background.InstallScanCoroutine
import antivirus.background.ScheduledScanCoroutine
import antivirus.database.AvException
import antivirus.database.AvScanEngine
import app.license.License
import logger.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.util.ArrayList
import av.scan.AvScanResult
import com.ralsavo.sd3prj.premium.R

// The engine, its state and the licence check under the names this service uses.
private fun AvScanEngine.Companion.instance(context: Context) = getInstance(context)
private val AvScanEngine.isQuerying get() = isQuerying()
private val AvScanEngine.isUpdating get() = isUpdating()
private fun License.Companion.runWithLicense(scope: CoroutineScope, service: License.ServiceType, onGranted: () -> Unit, onDenied: (() -> Unit)?) =
    checkLicenseAndExecute(scope, service, onGranted, onDenied)

class AvScanService : Service() {
    // Holds one scan's time, two counts and its result list; equality and hash use all four
    // fields, comparing the lists with ArrayList.equals, element by element.
    class AvScanSummary(val scanTime: Long, val systemCount: Int, val storageCount: Int, val avScanResultList: ArrayList<AvScanResult>?) {
        /**
         * Callers passing an ArrayList get the primary constructor, which keeps that same list;
         * any other List is copied into a new ArrayList here, and a null list stays null.
         */
        constructor(scanTime: Long, systemCount: Int, storageCount: Int, avScanResultList: List<AvScanResult>?) :
            this(scanTime, systemCount, storageCount, avScanResultList?.let { ArrayList(it) })

        override fun toString(): String {
            return "AvScanSummary(scanTime=$scanTime, systemCount=$systemCount, storageCount=$storageCount, avScanResultList=$avScanResultList)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AvScanSummary) return false

            if (scanTime != other.scanTime) return false
            if (systemCount != other.systemCount) return false
            if (storageCount != other.storageCount) return false
            if (avScanResultList != other.avScanResultList) return false

            return true
        }

        override fun hashCode(): Int {
            var result = scanTime.hashCode()
            result = 31 * result + systemCount
            result = 31 * result + storageCount
            // A null list adds 0: for example scanTime 0, counts 1 and 2 and a null list give
            // 31*(31*(31*0+1)+2)+0 = 1023.
            result = 31 * result + (avScanResultList?.hashCode() ?: 0)
            return result
        }
    }

    // Set in onCreate and read by runScan, so touching it before onCreate throws
    // UninitializedPropertyAccessException.
    lateinit var avScanEngineExt: AvScanEngine
    // Held across a whole scan, so a second runScan waits until the first returns instead of
    // driving the engine in parallel.
    private val lock = Mutex()
    private val job = SupervisorJob()
    // A SupervisorJob means a failing scan coroutine does not cancel the others, and job.cancel in
    // onDestroy stops them all.
    private val scope = CoroutineScope(Dispatchers.Main + job)

    // Given to the licence check as the on-granted action, so the scan runs only if the check
    // invokes it; no denial handler is passed.
    private inner class ScanStartCallback(private val service: AvScanService, private val intent: Intent) : () -> Unit {
        override fun invoke() {
            scope.launch {
                service.runScan(intent)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        avScanEngineExt = AvScanEngine.instance(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        NotificationManagerCompat.from(this).cancel(101202)
        NotificationManagerCompat.from(this).cancel(101205)
        NotificationManagerCompat.from(this).cancel(101207)
        // Cancelling the job ends any scan still running or waiting on the lock.
        job.cancel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent starts nothing, since there is no scanType to read.
        intent?.let {
            License.runWithLicense(
                scope,
                License.ServiceType.MOBILE_MALWARE_SCAN,
                ScanStartCallback(this, intent),
                null
            )
        }
        // If the process dies before the service stops, the system restarts it and redelivers the
        // intent, so the scan is asked for again.
        return Service.START_REDELIVER_INTENT
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    internal suspend fun runScan(intent: Intent) {
        lock.withLock {
            avScanEngineExt.let { avEngine ->
                if (!avEngine.loaded)
                    try {
                        avEngine.loadDB()
                    } catch (e: AvException) {
                        e.printStackTrace()
                    }

                if (!avEngine.loaded) {
                    Logger.info(getString(R.string.antivirus_scan_scanning))
                    return
                }

                // While the engine is busy with a query or an update, this start is dropped, not
                // queued; returning releases the lock.
                if (avEngine.isQuerying || avEngine.isUpdating) {
                    Logger.info(getString(R.string.antivirus_scan_scanning))
                    return
                }

                // scanType is the ordinal of a ScanType constant, and a missing extra gives
                // ordinal 0, the first constant.
                when (ScanType.values()[intent.getIntExtra("scanType", 0)]) {
                    ScanType.PACKAGE -> {
                        // A missing or empty package name skips the scan without a message.
                        intent.getStringExtra("scanPackageName")?.let {
                            if (it.isNotEmpty()) {
                                try {
                                    // A package that is not installed throws
                                    // NameNotFoundException, which is printed and ends this scan.
                                    packageManager.getPackageInfo(it, PackageManager.GET_SIGNATURES or PackageManager.GET_META_DATA or PackageManager.MATCH_DISABLED_COMPONENTS).also { packageInfo ->
                                        withContext(Dispatchers.IO) {
                                            // The scan runs on the IO dispatcher while this
                                            // coroutine, still holding the lock, waits for it to
                                            // finish.
                                            InstallScanCoroutine(
                                                this@AvScanService,
                                                packageInfo,
                                                null
                                            ).run()
                                        }
                                    }
                                } catch (e: PackageManager.NameNotFoundException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                    // A storage scan reads no extra from the intent.
                    ScanType.STORAGE -> withContext(Dispatchers.IO, {
                        ScheduledScanCoroutine(this@AvScanService, null).run()
                    })
                    ScanType.FILE -> {
                        intent.getStringExtra("scanFilePath")?.let {
                            if (it.isNotEmpty()) {
                                // The string may be a document URI or a plain path; for example
                                // /storage/emulated/0/a.apk is not a document URI, so it goes to
                                // the File branch.
                                val uri = Uri.parse(it)
                                if (DocumentsContract.isDocumentUri(this@AvScanService, uri)) {
                                    val documentFile = DocumentFile.fromSingleUri(this@AvScanService, uri)
                                    // A document that is missing or unreadable is skipped without
                                    // a message.
                                    if (documentFile != null && documentFile.exists() && documentFile.canRead()) {
                                        withContext(Dispatchers.IO) {
                                            DownloadScanCoroutine(
                                                this@AvScanService,
                                                documentFile,
                                                null
                                            ).run()
                                        }
                                    }
                                } else {
                                    // Otherwise the string is taken as a file-system path, with
                                    // the same exists and readable checks.
                                    File(it).also { file ->
                                        if (file.exists() && file.canRead()) {
                                            withContext(Dispatchers.IO) {
                                                DownloadScanCoroutine(
                                                    this@AvScanService,
                                                    file,
                                                    null
                                                ).run()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

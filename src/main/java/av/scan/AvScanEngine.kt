/*
 * Keeps one scan engine per process that turns installed packages, document URIs and plain files
 * into AvScanFile records and runs batch scans over lists of them. getInstance builds the instance
 * from the application context, and its init sets up a device identifier, the cloud scanner and
 * the file cache. parse reuses a cached record when the path, size and modification time all
 * match. Otherwise it gathers the package name, version, label, installer and SHA-1 digests and
 * stores the new record in the cache. refresh saves a changed cache to preferences, clears pending
 * results and runs the batch scan; both parse and refresh do their work on Dispatchers.IO.
 */
package av.scan

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import util.Analytics
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import java.util.jar.JarEntry
import java.util.jar.JarFile

/**
 * 掃描引擎
 *
 * 維護暫存及對應之實際掃描
 */
class AvScanEngine(context: Context) {
    /**
     * 自定義回報器
     *
     * 呼叫端指派處理方式
     */
    var listener: BatchScanner? = null

    /**
     * 就緒
     */
    var ready = false

    /**
     * 雲端批次掃描器
     */
    internal val cloudScanner: CloudBatchScanner

    /**
     * 檔案快取
     */
    private val cache: ScanCache

    init {
        val prefs = context.getSharedPreferences(
            "Lionic", Context.MODE_PRIVATE
        )
        // The identifier is created once and saved, so every later instance, across launches too,
        // reuses the same value.
        var ssn = prefs.getString("DeviceSSN", null)
        // isEmpty covers both a missing key, which gives null, and an empty stored string.
        if (TextUtils.isEmpty(ssn)) {
            val uuid = UUID.randomUUID()
            // Convert to byte array
            val uuidBytes = uuid.toString().replace("-", "").toByteArray()

            // Only the hash of the hyphen-free UUID text is stored; the UUID itself is not kept.
            ssn = Analytics.hash(uuidBytes)
            // apply writes in the background, and the value in memory is used right away below.
            prefs.edit().putString("DeviceSSN", ssn).apply()
        }

        // ssn!! relies on the stored value, or the hash assigned above, being non-null.
        cloudScanner = CloudBatchScanner(ssn!!)
        cache = ScanCache.getInstance(context)
    }

    /**
     * 批次掃描結果
     */
    val pending = ArrayList<AvScanResult>()

    /**
     * 髒
     *
     * TRUE: 檔案清單需重新整理
     */
    @Volatile
    var dirty = false

    /**
     * 前回檔案清單大小
     */
    var lastSize = 0

    /**
     * 重設狀態、儲存快取並於 IO 執行緒批次掃描檔案清單
     */
    suspend fun refresh(files: List<AvScanFile>, listener: ((List<AvScanResult>) -> Unit)?): Unit {
        // Returns early when the pending count differs from the last list size and nothing is
        // marked dirty. Example: lastSize 10, pending 4 and dirty false returns without scanning,
        // while pending 10 or dirty true goes on.
        if (pending.size != lastSize && !dirty)
            return

        // The flag is cleared before scanning, so a dirty mark set while this scan runs is kept
        // for the next call.
        dirty = false
        lastSize = files.size
        pending.clear()

        // Cache entries are serialized with Gson under the ScanCache key only when the cache
        // reports changes, and an empty JSON string is never written.
        if (cache.dirty) {
            val json = Gson().toJson(cache.entries)
            if (!TextUtils.isEmpty(json))
                cache.prefs.edit().putString("ScanCache", json).apply()
        }

        // The listener parameter, not the listener property, is passed on, and refresh suspends
        // until the batch scan finishes.
        withContext(Dispatchers.IO) { scanInBatches(files, listener) }
    }

    /**
     * 解析 APK
     */
    suspend fun parse(context: Context, any: Any?): AvScanFile? {
        // The record type depends on the runtime type of any; a value that is not a PackageInfo,
        // DocumentFile or File yields null.
        return withContext(Dispatchers.IO) {
            var file: AvScanFile? = null

            if (any is PackageInfo) {
                // 安裝中程式
                val pkg: PackageInfo = any ?: return@withContext null
                val apk = File(pkg.applicationInfo.publicSourceDir)
                val fileType = AvScanFile.FileType.PACKAGE_INFO
                val fileName = apk.name
                val packageName = pkg.packageName
                val versionName = pkg.versionName
                val path = apk.absolutePath
                val size = apk.length()
                val lastModified = apk.lastModified()
                // A cache hit needs an equal size and modification time. If the APK is replaced
                // and its timestamp changes, for example, the full parse runs again and overwrites
                // the entry.
                if (cache.entries.containsKey(path)) {
                    val cached = cache.entries[path]
                    if (cached != null && cached.size == size && cached.lastModified == lastModified)
                        return@withContext cached
                }

                val manager: PackageManager? = context.packageManager
                var label: String? = null
                var installer: String? = null
                var sha1: String? = null
                var dexSha1: String? = null
                var sigSha1: String? = null
                // Without a PackageManager, label stays null, so the completeness check returns
                // before installer!! is reached.
                if (manager != null) {
                    val appName: CharSequence = manager.getApplicationLabel(pkg.applicationInfo)
                    label = appName.toString()

                    installer = manager.getInstallerPackageName(packageName)
                    if (installer == null || installer.isEmpty())
                        // FLAG_SYSTEM is the bit value 1, so the masked flags equal 1 exactly for
                        // system apps; a missing or empty installer becomes "System" or "Other".
                        installer = if ((pkg.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 1) "System" else "Other"

                    // Each digest receives a lambda that opens its own new stream of the APK.
                    sha1 = ApkDigest.sha1 { File(path).inputStream() }
                    dexSha1 = ApkDigest.dexSha1 { File(path).inputStream() }

                    try {
                        // The package is looked up again with GET_SIGNATURES, and only the first
                        // signature is hashed. A NameNotFoundException is logged and leaves
                        // sigSha1 null.
                        val info = context.packageManager.getPackageInfo(
                            packageName,
                            PackageManager.GET_SIGNATURES
                        )
                        if (info.signatures != null && info.signatures.isNotEmpty())
                            sigSha1 = Analytics.hash(info.signatures[0].toByteArray())
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.e("AV_SDK", String.format("Parsing failed: %s is not found.", path))
                    }
                }

                // A record needs a file name, package name, label and path; versionName and the
                // digests may stay null.
                if (TextUtils.isEmpty(fileName) ||
                    TextUtils.isEmpty(packageName) ||
                    TextUtils.isEmpty(label) ||
                    TextUtils.isEmpty(path)
                ) {
                    Log.e("AV_SDK", String.format("Parsing incompletely: %s.", path))
                    return@withContext null
                }

                file = AvScanFile(fileType, fileName!!, packageName!!, label!!, versionName, path!!, installer!!, sha1, dexSha1, sigSha1, size, lastModified)

                cache.store(file)

            } else if (any is DocumentFile) {
                // 下載中程式, Document URI
                val document: DocumentFile? = any ?: return@withContext null
                // An unreadable or missing document returns null and is never cached.
                if (!document!!.canRead())
                    return@withContext null
                if (!document.exists())
                    return@withContext null

                val fileName = document.name
                // The URI string serves as both the path and the cache key.
                val path = document.uri.toString()
                val size = document.length()
                val lastModified = document.lastModified()

                if (cache.entries.containsKey(path)) {
                    val cached = cache.entries[path]
                    if (cached != null && cached.size == size && cached.lastModified == lastModified)
                        return@withContext cached
                }

                var descriptor: ParcelFileDescriptor?
                var info: PackageInfo? = null
                var sha1: String? = null
                var dexSha1: String? = null
                try {
                    descriptor = context.contentResolver.openFileDescriptor(document.uri, "r")
                    if (descriptor != null) {
                        val fd = descriptor.fd
                        val pm: PackageManager? = context.packageManager
                        if (pm != null) {
                            // The archive is first read through the /proc/self/fd path of the open
                            // descriptor, so nothing has to be copied.
                            info = pm.getPackageArchiveInfo(
                                "/proc/self/fd/$fd",
                                PackageManager.GET_SIGNATURES
                            )
                            // If that fails, the content is copied into Temp.apk in the cache
                            // directory, which each such parse overwrites, and the copy is parsed
                            // instead.
                            if (info == null) {
                                val out =
                                    File(context.cacheDir, "Temp.apk")
                                val os = FileOutputStream(out)
                                val `is` = context.contentResolver.openInputStream(document.uri)
                                if (`is` != null) {
                                    ScanCache.copyStream(`is`, os)
                                    if (out.exists())
                                        info = pm.getPackageArchiveInfo(
                                            out.absolutePath,
                                            PackageManager.GET_SIGNATURES
                                        )
                                }
                            }
                        }

                        // The digests read the document again through new content streams opened
                        // from the URI.
                        sha1 = ApkDigest.sha1 { context.contentResolver.openInputStream(Uri.parse(path)) }
                        dexSha1 = ApkDigest.dexSha1 { context.contentResolver.openInputStream(Uri.parse(path)) }
                        descriptor.close()
                    }
                } catch (e: FileNotFoundException) {
                    Log.e("AV_SDK", String.format("Parsing failed: %s is not found.", path))
                }

                val packageName = info?.packageName
                val versionName = info?.versionName
                var sigSha1: String? = null
                // As for installed packages, only the first signature is hashed.
                if (info != null && info!!.signatures != null && info!!.signatures.isNotEmpty())
                    sigSha1 = Analytics.hash(info!!.signatures[0].toByteArray())

                // Without package info, packageName is empty, so the document is neither returned nor
                // cached.
                if (TextUtils.isEmpty(fileName) ||
                    TextUtils.isEmpty(packageName) ||
                    TextUtils.isEmpty(path)
                ) {
                    Log.e("AV_SDK", String.format("Parsing incompletely: %s.", path))
                    return@withContext null
                }

                // With no label available, the package name fills both the package name and the
                // label, and the installer is recorded as "Download".
                file = AvScanFile(
                    AvScanFile.FileType.DOCUMENT_FILE,
                    fileName!!, packageName!!, packageName!!, versionName, path!!, "Download",
                    sha1, dexSha1, sigSha1, size, lastModified
                )

                cache.store(file!!)

            } else if (any is File) {
                // 下載中程式, File System Path
                val apk = any
                // A missing or unreadable file returns null before any cache lookup.
                if (apk == null || !apk!!.exists() || !apk!!.canRead())
                    return@withContext null

                val fileType = AvScanFile.FileType.FILE
                val fileName = apk!!.name
                val path = apk!!.absolutePath
                val size = apk!!.length()
                val lastModified = apk!!.lastModified()

                if (cache.entries.containsKey(path)) {
                    val cached = cache.entries[path]
                    if (cached != null && cached.size == size && cached.lastModified == lastModified)
                        return@withContext cached
                }

                val manager: PackageManager? = context.packageManager
                // Without a PackageManager, info is null, so packageName stays empty and the
                // completeness check below rejects the file.
                val info: PackageInfo? = manager?.getPackageArchiveInfo(
                    path, PackageManager.GET_SIGNATURES
                )
                val packageName = info?.packageName
                val versionName = info?.versionName

                var sha1: String? = null
                var dexSha1: String? = null
                var sigSha1: String? = null
                // Digests are only computed once the archive has parsed as a package.
                if (info != null) {
                    sha1 = ApkDigest.sha1 { File(path).inputStream() }
                    dexSha1 = ApkDigest.dexSha1 { File(path).inputStream() }
                    if (info.signatures != null && info.signatures.isNotEmpty())
                        sigSha1 = Analytics.hash(info.signatures[0].toByteArray())
                }

                // 由 APK 的 JAR 簽章取得憑證
                if (TextUtils.isEmpty(sigSha1)) {
                    var jar: JarFile? = null
                    try {
                        // The JarFile is opened with verification, and a JarEntry's certificates
                        // stay null until its data has been read to the end, which is why the
                        // manifest entry is drained below.
                        jar = JarFile(apk)
                        val jarEntry = jar!!.getEntry("AndroidManifest.xml") as JarEntry
                        val buffer = ByteArray(4096)
                        val `is` = jar!!.getInputStream(jarEntry)
                        while (`is`.read(buffer) > 0) { // Read from JarEntry to check for its integrity.
                            // Do nothing - we are just verifying the hash.
                        }
                        `is`.close()
                        val certs = jarEntry.certificates // Read the certificate chain for the JarEntry.
                        if (certs != null)
                            // Only the first certificate of the chain is hashed. Any exception,
                            // including a missing manifest entry, leaves sigSha1 empty.
                            sigSha1 = Analytics.hash(certs[0].encoded)
                    } catch (e: Exception) {
                        Log.e("AV_SDK", String.format("Parsing failed: %s.", path))
                    } finally {
                        // Closing the jar also closes the entry stream left open by a failed read.
                        jar?.close()
                    }
                }

                // Unlike installed packages, no label is required here.
                if (TextUtils.isEmpty(fileName) ||
                    TextUtils.isEmpty(packageName) ||
                    TextUtils.isEmpty(path)
                ) {
                    Log.e("AV_SDK", String.format("Parsing incompletely: %s.", path))
                    return@withContext null
                }

                file = AvScanFile(fileType, fileName!!, packageName!!, packageName!!, versionName, path!!, "Download", sha1, dexSha1, sigSha1, size, lastModified)

                cache.store(file!!)
            }

            // The value is null for unsupported input types; otherwise it is the record just
            // stored in the cache.
            return@withContext file
        }
    }

    companion object {
        // Singleton
        @Volatile
        private var instance: AvScanEngine? = null

        /**
         * Synchronized creation ensures that concurrent first calls build only one engine, and the
         * application context is kept so the singleton holds no Activity.
         */
        @Synchronized
        fun getInstance(context: Context): AvScanEngine {
            if (instance == null)
                instance = AvScanEngine(context.applicationContext)
            return instance!!
        }
    }
}

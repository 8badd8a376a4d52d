/*
 * Runs antivirus scans as a process-wide singleton. It finds APK files on storage volumes and
 * installed packages, parses them into AvScanFile objects and passes them to the engine for
 * verdicts. A small state machine in setState orders the work: loadDB must reach LOADED before
 * runScan or runScanFile can enter QUERYING. updateDatabase moves the engine back to INITIALIZED,
 * so loadDB must run again before the next scan. The mutex serializes loading and updating, and
 * the stopRequested flag lets stopScan end traversals that are already running.
 */
package antivirus.database

import android.content.Context
import android.os.Build
import android.os.Environment
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import av.scan.AvScanFile
import av.scan.AvScanResult
import av.scan.AvScanEngine as ScanEngine
import util.Analytics
import app.dialog.DeviceUtils
import app.ui.ScanParsingCallback
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream

class AvScanEngine(context: Context) {
    val engine: ScanEngine
    private val database: AvScanDBHelper
    /**
     * Transitions normally go through the synchronized setState, but the catch blocks in loadDB
     * and updateDatabase also write this field directly. It is volatile so that unsynchronized
     * readers such as stopScan see the latest value.
     */
    @Volatile private var state: State
    internal val results = ArrayList<AvScanFile>()

    /**
     * Held for the whole of loadDB and updateDatabase, so a load and an update never overlap.
     * setState's own lock guards only one transition at a time.
     */
    internal val mutex = Mutex()

    /**
     * Set to true only after a load succeeds, and reset to false after any update attempt, whether
     * it succeeded or failed.
     */
    var loaded = false
    /**
     * Set by stopScan and read at the start of each recursion step and each installed package, so
     * a traversal that is under way returns early.
     */
    var stopRequested = false

    enum class State {
        INITIALIZED,
        LOADING,
        LOADED,
        UPDATING,
        QUERYING
    }

    init {
        engine = ScanEngine.getInstance(context)
        database = AvScanDBHelper.getInstance()
        val localScanner = DialogUtils.getInstance(database)
        state = State.INITIALIZED
        engine.listener = localScanner
    }

    /**
     * The primary volume is read through DocumentFile only on API 29 without legacy storage, and
     * through java.io.File from the external storage root otherwise. Volume 2 is always read
     * through DocumentFile, and only when the AntivirusScanSDCard setting is on. Both volumes add
     * to one list, which is returned unsorted.
     */
    internal suspend fun scanStorage(context: Context, callback: ((AvScanFile) -> Unit)?): ArrayList<AvScanFile> {
        val found = ArrayList<AvScanFile>()
        if (DeviceUtils.getStorageVolume(1) != null) {
            val sdk = Build.VERSION.SDK_INT
            // Android 10 without legacy storage access is scanned through the storage access framework
            if (sdk >= 29 && !Environment.isExternalStorageLegacy() && sdk < 30) {
                val volume = DeviceUtils.getStorageVolume(1)
                if (volume?.uri != null) {
                    // "%3A" is the encoded ':' that points at the root of the volume
                    val documentFile = DocumentFile.fromTreeUri(context, Uri.parse("${volume.uri}%3A"))
                    if (documentFile != null && documentFile.canRead()) {
                        recursiveDocumentStorage(context, engine, callback, documentFile, found)
                    }
                }
            } else {
                recursiveFileStorage(context, engine, callback, Environment.getExternalStorageDirectory(), found)
            }
        }

        // The first argument, false, is passed as the default, and the value is cast straight to
        // Boolean.
        val scanSdCard = Analytics.get(false, "AntivirusScanSDCard", "AntivirusCategory") as Boolean
        if (scanSdCard && DeviceUtils.getStorageVolume(2) != null) {
            val volume = DeviceUtils.getStorageVolume(2)
            if (volume?.uri != null) {
                val documentFile = DocumentFile.fromTreeUri(context, Uri.parse("${volume.uri}%3A"))
                if (documentFile != null && documentFile.canRead()) {
                    recursiveDocumentStorage(context, engine, callback, documentFile, found)
                }
            }
        }
        return found
    }

    internal suspend fun scanInstalledApps(context: Context, callback: ((AvScanFile) -> Unit)?): ArrayList<AvScanFile> {
        val found = ArrayList<AvScanFile>()
        // Flags 0 asks for no extra package details. Each PackageInfo is handed to engine.parse as
        // it is.
        val installedPackages = context.packageManager.getInstalledPackages(0)
        for (info in installedPackages) {
            if (stopRequested) {
                break
            }
            val parsed = engine.parse(context, info)
            Logger.log("AvScanFile = $parsed")
            if (parsed != null) {
                found.add(parsed)
                if (callback != null) {
                    withContext(Dispatchers.Main) {
                        callback(parsed)
                    }
                }
            }
        }
        // Uses AvScanFile's natural ordering. Results from scanStorage are not sorted this way.
        found.sort()
        return found
    }

    /**
     * Locks on this instance, the same monitor setState uses, so a read never interleaves with a
     * state transition.
     */
    @Synchronized
    fun getResults(): List<AvScanResult> {
        return engine.pending
    }

    @Synchronized
    fun isQuerying(): Boolean {
        return state == State.QUERYING
    }

    @Synchronized
    fun isFinished(): Boolean {
        // Finished when the pending count matches the engine's lastSize, or when dirty is set.
        // stopScan sets dirty, so a stopped scan also reports as finished.
        return engine.pending.size == engine.lastSize || engine.dirty
    }

    @Synchronized
    fun isUpdating(): Boolean {
        return state == State.UPDATING
    }

    /**
     * Does nothing if already LOADED. From LOADING, UPDATING or QUERYING the transition is
     * refused, so it throws. For example, calling it during a scan (QUERYING) raises
     * AV_DATABASE_LOAD_FAILURE.
     */
    suspend fun loadDB() {
        mutex.withLock {
            if (state == State.LOADED) {
                return
            } else if (!setState(State.LOADING)) {
                throw AvException(AvErrorType.AV_DATABASE_LOAD_FAILURE)
            }

            try {
                database.load()
            } catch (e: Exception) {
                // A failed load leaves the engine ready for another load or an update.
                state = State.INITIALIZED
                throw e
            }

            // LOADING to LOADED is always allowed, so this fails only if the state was changed by
            // a direct write in the meantime.
            if (!setState(State.LOADED)) {
                throw AvException(AvErrorType.AV_DATABASE_LOAD_FAILURE)
            } else {
                loaded = true
            }
        }
    }

    /**
     * Depth-first walk. The APK name check is repeated at the file step because the starting File
     * may itself be a file rather than a directory.
     */
    internal suspend fun recursiveFileStorage(context: Context, engine: ScanEngine, callback: ((AvScanFile) -> Unit)?, file: File, results: ArrayList<AvScanFile>) {
        if (stopRequested) {
            return
        }

        if (file.isFile && file.canRead()) {
            val name = file.getName()
            if (!name.endsWith(".apk", true)) {
                return
            }
            // Files the engine cannot parse come back null and are only logged, not collected.
            val parsed = engine.parse(context, file)
            Logger.log("AvScanFile = $parsed")
            if (parsed != null) {
                results.add(parsed)
                if (callback != null) {
                    // Each hit suspends the walk until the callback has run on the main thread, so
                    // a slow callback slows the scan.
                    withContext(Dispatchers.Main) {
                        callback(parsed)
                    }
                }
            }
        } else if (file.isDirectory && file.canRead()) {
            // The filter keeps directories for recursion and drops every file that is not an APK,
            // compared case-insensitively, before it is visited.
            // A folder that cannot be listed (e.g. Android/data on API 30+) is passed over.
            val children = file.listFiles(FileFilter { it.isDirectory || it.name.endsWith(".apk", true) }) ?: return

            for (f in children) {
                recursiveFileStorage(context, engine, callback, f, results)
            }
        }
    }

    /**
     * Unlike the File walk, listFiles has no filter here, so every child is visited and non-APK
     * files are dropped at the file step. DocumentFile names can be null, and such files are
     * skipped.
     */
    private suspend fun recursiveDocumentStorage(context: Context, engine: ScanEngine, callback: ((AvScanFile) -> Unit)?, file: DocumentFile, results: ArrayList<AvScanFile>) {
        if (stopRequested) {
            return
        }

        if (file.isFile() && file.canRead()) {
            val name = file.getName()
            if (name == null || !name.endsWith(".apk", true)) {
                return
            }
            val parsed = engine.parse(context, file)
            Logger.log("AvScanFile = $parsed")
            if (parsed != null) {
                results.add(parsed)
                if (callback != null) {
                    withContext(Dispatchers.Main) {
                        callback(parsed)
                    }
                }
            }
        } else if (file.isDirectory && file.canRead()) {
            val children = file.listFiles()
            for (f in children) {
                recursiveDocumentStorage(context, engine, callback, f, results)
            }
        }
    }

    /**
     * Allowed moves are INITIALIZED to LOADING or UPDATING, LOADING to LOADED, LOADED to UPDATING
     * or QUERYING, UPDATING to INITIALIZED, and QUERYING to LOADED. Any other request, including a
     * move to the same state, returns false and leaves the state unchanged. For example, LOADED to
     * LOADING is false, which is why loadDB checks for LOADED first.
     */
    @Synchronized
    internal fun setState(newState: State): Boolean {
        Logger.log("AvEngine orig state = $state, new state = $newState")
        return when (state) {
            State.INITIALIZED -> {
                if (newState == State.LOADING || newState == State.UPDATING) {
                    state = newState
                    true
                } else {
                    false
                }
            }
            State.LOADING -> {
                if (newState == State.LOADED) {
                    state = newState
                    true
                } else {
                    false
                }
            }
            State.LOADED -> {
                if (newState == State.UPDATING || newState == State.QUERYING) {
                    state = newState
                    true
                } else {
                    false
                }
            }
            State.UPDATING -> {
                if (newState == State.INITIALIZED) {
                    state = newState
                    true
                } else {
                    false
                }
            }
            State.QUERYING -> {
                if (newState == State.LOADED) {
                    state = newState
                    true
                } else {
                    false
                }
            }
        }
    }

    suspend fun runScan(context: Context, cloud: Boolean, listApps: Boolean, storage: Boolean, startCallback: ScanParsingCallback?, result: (List<AvScanResult>) -> Unit) {
        // Moves the whole scan, traversal and parsing included, onto the IO dispatcher. Only the
        // callbacks switch to Main.
        withContext(Dispatchers.IO) {
            // A scan can only start from LOADED, so loadDB must have completed first. This also
            // refuses a second scan while one is still running. The parsed files go to the cloud
            // or the local database, and each batch's verdicts to result.
            StartScanCoroutine(this@AvScanEngine, listApps, context, startCallback, storage, cloud, result).invoke()
        }
    }

    /**
     * Scans one parsed file: in the cloud when asked, else against the local database.
     */
    suspend fun runScanFile(cloud: Boolean, file: AvScanFile, callback: (List<AvScanResult>) -> Unit) {
        // Requires LOADED, so a load must have finished and no other query may be running.
        if (!setState(State.QUERYING)) {
            throw AvException(AvErrorType.AV_DATABASE_QUERY_FAILURE)
        }
        // ready is true for a local database check and false for a cloud check.
        engine.ready = !cloud
        engine.refresh(arrayListOf(file), callback)
        // The result is not checked. If stopScan already moved the state to LOADED, this call
        // returns false and the state stays LOADED.
        setState(State.LOADED)
    }

    /**
     * Acts only while QUERYING; in any other state it just logs. It sets dirty so that isFinished
     * reports true.
     */
    fun stopScan() {
        Logger.log("StopScan = $state")
        if (state == State.QUERYING) {
            stopRequested = true
            engine.dirty = true
            if (!setState(State.LOADED)) {
                throw AvException(AvErrorType.AV_DATABASE_QUERY_FAILURE)
            }
        }
    }

    /**
     * Allowed from INITIALIZED or LOADED. It returns whatever database.update returns, and on
     * success it leaves the state at INITIALIZED with loaded false, so loadDB is needed before the
     * next scan.
     */
    suspend fun updateDatabase(inputStream: FileInputStream): Boolean {
        mutex.withLock {
            if (!setState(State.UPDATING)) {
                throw AvException(AvErrorType.AV_DATABASE_UPDATE_FAILURE)
            }

            val updated = try {
                database.update(inputStream)
            } catch (e: Exception) {
                // A failed update, like a failed load, leaves the engine ready for another load or
                // update.
                state = State.INITIALIZED
                loaded = false
                throw e
            }

            // UPDATING to INITIALIZED is always allowed, so this fails only after an outside write
            // to state.
            if (!setState(State.INITIALIZED)) {
                throw AvException(AvErrorType.AV_DATABASE_UPDATE_FAILURE)
            }

            loaded = false

            return updated
        }
    }

    companion object {
        @Volatile private var instance: AvScanEngine? = null

        /**
         * Double-checked locking on the companion object. The context is used only by the first
         * call that creates the instance; later callers' contexts are ignored.
         */
        fun getInstance(context: Context): AvScanEngine {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = AvScanEngine(context)
                    }
                }
            }
            return instance!!
        }
    }
}

package antivirus.database

import android.content.Context
import av.scan.AvScanFile
import av.scan.AvScanResult

class StartScanCoroutine(
    private val engine: AvScanEngine,
    private val listApps: Boolean,
    private val context: Context,
    private val onProgress: ((AvScanFile) -> Unit)?,
    private val storage: Boolean,
    private val cloud: Boolean,
    private val onResult: (List<AvScanResult>) -> Unit
) {
    suspend operator fun invoke() {
        // Scans run one at a time under the mutex, which is released in finally even when an
        // exception is thrown.
        engine.mutex.lock()
        var started = false
        try {
            if (!engine.setState(AvScanEngine.State.QUERYING)) {
                throw AvException(AvErrorType.AV_DATABASE_QUERY_FAILURE)
            }
            started = true
            // A stop request from an earlier run is cleared so that it does not cancel this run.
            engine.stopRequested = false
            engine.results.clear()
            if (listApps && !engine.stopRequested) {
                val scanResults = engine.parseSystem(context, onProgress)
                engine.results.addAll(scanResults)
            }
            if (storage && !engine.stopRequested) {
                val storageResults = engine.parseStorage(context, onProgress)
                engine.results.addAll(storageResults)
            }
            engine.results.sort()
            if (!engine.stopRequested) {
                // ready is set to the opposite of cloud before refresh reads the results.
                engine.engine.ready = !cloud
                engine.engine.refresh(engine.results, onResult)
            }
            // After a stop request the state is not moved to LOADED, and no error is thrown.
            if (!engine.stopRequested && !engine.setState(AvScanEngine.State.LOADED)) {
                throw AvException(AvErrorType.AV_DATABASE_QUERY_FAILURE)
            }
        } catch (e: Exception) {
            // A scan that fails or is cancelled midway is stopped, so the engine leaves QUERYING
            // and a later scan can start.
            if (started && !engine.stopRequested) engine.stopScan()
            throw e
        } finally {
            engine.mutex.unlock()
        }
    }
}

// The engine's two walks: the installed apps, and the files in storage
private suspend fun AvScanEngine.parseSystem(context: Context, callback: ((AvScanFile) -> Unit)?) = scanInstalledApps(context, callback)

private suspend fun AvScanEngine.parseStorage(context: Context, callback: ((AvScanFile) -> Unit)?) = scanStorage(context, callback)

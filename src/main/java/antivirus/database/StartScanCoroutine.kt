package antivirus.database

import android.content.Context
import av.scan.AvScanFile
import av.scan.AvScanResult

class StartScanCoroutine(
    private val engine: AvScanEngine,
    private val forceRescan: Boolean,
    private val context: Context,
    private val onProgress: ((AvScanFile) -> Unit)?,
    private val scanSystem: Boolean,
    private val scanStorage: Boolean,
    private val onResult: (List<AvScanResult>) -> Unit
) {
    suspend operator fun invoke() {
        // Scans run one at a time under the mutex, which is released in finally even when an
        // exception is thrown.
        engine.mutex.lock()
        try {
            if (!engine.setState(AvScanEngine.State.QUERYING)) {
                throw AvException(AvErrorType.AV_DATABASE_QUERY_FAILURE)
            }
            // A stop request from an earlier run is cleared so that it does not cancel this run.
            engine.stopRequested = false
            engine.results.clear()
            if (forceRescan && !engine.stopRequested) {
                val scanResults = engine.scanInstalledApps(context, onProgress)
                engine.results.addAll(scanResults)
            }
            if (scanSystem && !engine.stopRequested) {
                val sdCardResults = engine.scanStorage(context, onProgress)
                engine.results.addAll(sdCardResults)
            }
            engine.results.sort()
            if (!engine.stopRequested) {
                // ready is set to the opposite of scanStorage before refresh reads the results.
                engine.engine.ready = !scanStorage
                engine.engine.refresh(engine.results, onResult)
            }
            // After a stop request the state is not moved to LOADED, and no error is thrown.
            if (!engine.stopRequested && !engine.setState(AvScanEngine.State.LOADED)) {
                throw AvException(AvErrorType.AV_DATABASE_QUERY_FAILURE)
            }
        } finally {
            engine.mutex.unlock()
        }
    }
}

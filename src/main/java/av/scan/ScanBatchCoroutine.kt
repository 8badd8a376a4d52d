package av.scan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AvScanEngine.scanInBatches(files: List<AvScanFile>, callback: ((List<AvScanResult>) -> Unit)?) {
        val batch = arrayListOf<AvScanFile>()

        // Uses listener only when ready is set and listener is non-null; otherwise cloudScanner scans
        // every batch.
        val scanner = (if (ready) listener else null) ?: cloudScanner

        // With nothing to scan the callback still hears once that the scan has ended
        if (files.isEmpty() && callback != null) withContext(Dispatchers.Main) { callback(emptyList()) }

        for (file in files) {
            // Checked before each file, so a stop drops any partly filled batch without scanning
            // it.
            if (stopped) return

            batch.add(file)
            // Files are scanned in batches of 10
            if (batch.size == 10) {
                val scanResults = scanner.scan(batch)
                pending.addAll(scanResults)
                batch.clear()
                if(callback != null) {
                    // Update result on main thread
                    withContext(Dispatchers.Main) {
                        callback(scanResults)
                    }
                }
            }
        }

        // Scans the remainder smaller than 10; for 23 files that is two full batches, then 3.
        if (batch.isNotEmpty()) {
            if (!stopped) {
                val scanResults = scanner.scan(batch)
                pending.addAll(scanResults)
                if(callback != null) {
                    // Update result on main thread
                    withContext(Dispatchers.Main) {
                        callback(scanResults)
                    }
                }
            }
        }
    }

// A stop marks the engine dirty; the batches check it under this name.
private val AvScanEngine.stopped get() = dirty

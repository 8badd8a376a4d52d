package app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WebProtectionSyncJob(
    private val holder: WebProtectionItemHolder
) {

    suspend fun run() {
        val coroutine = WebProtectionSyncCoroutine(holder)
        // The sync work runs on the IO dispatcher, off the main thread.
        withContext(Dispatchers.IO) {
            coroutine.run()
        }
    }
}

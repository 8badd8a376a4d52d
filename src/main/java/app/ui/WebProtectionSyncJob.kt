/*
 * Runs the fragment's data deletion on the IO dispatcher and suspends until it finishes.
 */
package app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WebProtectionSyncJob(
    private val holder: WebProtectionRecordFragment
) {

    suspend fun run() {
        withContext(Dispatchers.IO) {
            holder.deleteData()
        }
    }
}

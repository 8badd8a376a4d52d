/*
 * Holds one scanned file and passes it to the callback when invoked.
 */
package antivirus.database

import av.scan.AvScanFile

class ParseSystemAction(
    private val callback: (AvScanFile) -> Unit,
    private val item: AvScanFile
) {
    suspend operator fun invoke() {
        callback(item)
    }
}

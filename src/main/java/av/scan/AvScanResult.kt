package av.scan

/**
 * The result of the scan.
 *
 * @property avScanFile The scanned file
 * @property avScanType The [AvScanType]
 * @property malwareName The malware name, may be null
 * @property scannedTime The time where scanning was completed
 */
class AvScanResult
internal constructor(
    val avScanFile: AvScanFile,
    val avScanType: AvScanType,
    val malwareName: String?,
    val scannedTime: Long
) : Comparable<AvScanResult> {

    /**
     * Tells whether the result is a threat. It will consider scan types `CLEAN` and `WHITE` to be
     * not a threat, and thus return `false`.
     */
    fun isThreat(): Boolean {
        // Matching is by id, so only ids 0 and 4096 count as non-threats.
        return when (avScanType.id) {
            AvScanType.CLEAN.id -> false
            AvScanType.WHITE.id -> false
            else -> true
        }
    }

    override fun compareTo(other: AvScanResult): Int {
        // Threats sort ahead of non-threats; two of a kind fall back to file order.
        return if (isThreat() != other.isThreat())
            if (isThreat()) -1 else 1
        else avScanFile.compareTo(other.avScanFile)
    }


    // Equal when the files share a path, whatever the scan type or time.
    override fun equals(other: Any?): Boolean {
        if(other is AvScanResult) {
            return other.avScanFile == this.avScanFile
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        return avScanFile.hashCode()
    }

    override fun toString(): String {
        return "AvScanResult(avScanFile=$avScanFile, avScanType=$avScanType, malwareName=$malwareName, scannedTime=$scannedTime)"
    }
}

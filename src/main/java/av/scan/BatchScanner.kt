package av.scan

interface BatchScanner {
    /**
     * ScanBatchCoroutine calls this with at most 10 files at a time.
     */
    suspend fun scan(files: ArrayList<AvScanFile>): List<AvScanResult>
}

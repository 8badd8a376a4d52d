package av.scan

interface BatchScanner {
    /**
     * scanInBatches calls this with at most 10 files at a time.
     */
    suspend fun scan(files: ArrayList<AvScanFile>): List<AvScanResult>
}

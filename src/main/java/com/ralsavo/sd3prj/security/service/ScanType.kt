package com.ralsavo.sd3prj.security.service

/** What AvScanService scans; its ordinal travels in the "scanType" extra. */
enum class ScanType {
    PACKAGE,
    STORAGE,
    FILE
}

package app.ui

import av.scan.AvScanFile

/** Told of each file a scan has parsed, before any verdict. */
typealias ScanParsingCallback = (AvScanFile) -> Unit

/*
 * Runs a scan by passing the start intent to the service's runScan.
 */
package com.ralsavo.sd3prj.security.service

import android.content.Intent

internal suspend fun startScan(service: AvScanService, intent: Intent) {
    service.runScan(intent)
}

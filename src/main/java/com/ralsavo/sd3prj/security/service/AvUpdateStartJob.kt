package com.ralsavo.sd3prj.security.service

import antivirus.background.doUpdate
import app.dialog.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import antivirus.database.AvScanEngine

// The engine's state under the names used here.
private val AvScanEngine.isQuerying get() = isQuerying()
private val AvScanEngine.isUpdating get() = isUpdating()

internal suspend fun startUpdate(service: AvUpdateService) {

    if (!DeviceUtils.isNetworkConnected(false)) {
        // no network
        return
    }

    val avEngine = service.avScanEngineExt

    // check if it is updating or querying
    if (avEngine.isQuerying || avEngine.isUpdating) {
        return
    }

    // update database on background
    withContext(Dispatchers.IO) {
        service.doUpdate()
        service.stopSelf()
    }
}

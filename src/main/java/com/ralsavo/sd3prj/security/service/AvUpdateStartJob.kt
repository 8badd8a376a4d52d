package com.ralsavo.sd3prj.security.service

import app.dialog.DeviceUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AvUpdateStartJob(service: AvUpdateService) {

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
        avEngine.update()
        service.stopSelf()
    }
}

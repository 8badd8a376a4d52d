package com.ralsavo.sd3prj.security.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.IBinder
import b7.CoroutineScope
import b7.launch
import b7.withContext
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import gb.Dispatchers
import h5.newJob
import j5.notificationBuilder

class AppLockService : Service() {
    val job = newJob()
    val scope = CoroutineScope(Dispatchers.Main + job)
    lateinit var appContext : Context
    lateinit var database : LCRoomDatabase
    lateinit var homePackageName : String
    lateinit var pendingPackageName : String

    companion object {
        const val flags = 0
    }


    override fun onCreate() {
        super.onCreate()
        startForeground(900001, notificationBuilder(this).build())

        appContext = LCApplication.getInstance().applicationContext
        database = LCApplication.getInstance().database

        val resolveInfo: ResolveInfo?
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        resolveInfo = LCApplication.getInstance().packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        this.homePackageName = resolveInfo!!.activityInfo.packageName
    }

    override fun onDestroy() {
        super.onDestroy()
        stopForeground(true)
        job.cancel(null)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        scope.launch {
            withContext(Dispatchers.IO) {
            }
        }

        return START_STICKY
    }
}

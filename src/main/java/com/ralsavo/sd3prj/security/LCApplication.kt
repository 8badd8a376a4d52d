/*
 * Sets up process-wide state when the app starts: onCreate stores the instance for the companion
 * accessor, installs logging and a crash handler, registers two notification channels on Android O
 * and later, then passes a native string to the logger. The native library loads in init, before
 * onCreate runs, so stringFromJNI is bound by then. The database and billing getters fetch shared
 * instances on each access.
 */
package com.ralsavo.sd3prj.security

import android.app.Application
import android.app.NotificationChannel
import android.os.Build

import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.billing.BillingClientLifecycle
import com.ralsavo.sd3prj.security.database.LCRoomDatabase

import app.logging.AndroidLogTree

import logger.Logger

import crash.CrashHandler

import notification.ChannelBuilder
import notification.NotificationHelper

class LCApplication : Application() {
    companion object {
        //application instance
        lateinit var instance: LCApplication

        /**
         * JvmName exposes this to Java as currentInstance(), avoiding a clash with the getInstance
         * getter generated for the instance property.
         */
        @JvmName("currentInstance")
        fun getInstance(): LCApplication = instance
    }

    //room database
    val database: LCRoomDatabase
        get() = LCRoomDatabase.getInstance(this)

    //billing client lifecycle
    val billingClientLifecycle : BillingClientLifecycle
        get() = BillingClientLifecycle.getInstance(this)

    /******************************************************************************
     *    ANDROID SYSTEM CALLBACKS
     ******************************************************************************/

    override fun onCreate() {
        super.onCreate()

        //attach instance
        instance = this

        Logger.plant(AndroidLogTree())

        //set catch handler
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this))

        //initialize notification channels
        val nh = NotificationHelper(this)
        var nc = ChannelBuilder("LIONIC_NOTIFY").apply {
            name = getString(R.string.app_name)
            showBadge = false
            enableVibration(false)
        }.build()

        //create notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nh.createNotificationChannel(nc)
        }

        //initialize notification channels
        nc = ChannelBuilder("LIONIC_SERVICE").apply {
            name = getString(R.string.app_name)
            showBadge = false
            enableVibration(false)
        }.build()

        //create notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nh.createNotificationChannel(nc)
        }

        Logger.initialize(stringFromJNI())
    }

    private external fun stringFromJNI() : String

    init {
        System.loadLibrary("lionic")
    }
}

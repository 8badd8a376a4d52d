package app.ui

import com.ralsavo.sd3prj.security.LCApplication

class AppLockCountJob {
    /**
     * Loads every app lock row just to count them, on the calling thread.
     */
    fun run() = LCApplication.instance.database.appLockDao().getAll().size
}

/** The number of app lock rows, counted on the calling thread. */
fun appLockCount() = AppLockCountJob().run()

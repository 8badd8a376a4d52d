package com.ralsavo.sd3prj.security.launcher

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogs
import app.license.License
import com.ralsavo.sd3prj.premium.BuildConfig
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.smoke.freshStart
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.view.FirstActivity
import com.ralsavo.sd3prj.security.LCApplication
import java.util.Locale
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import util.Analytics

/** After an update the launcher shows the notes newer than the version last run (the fet flavour loads them). */
@RunWith(RobolectricTestRunner::class)
class ReleaseNotesFlavorTest {
    private val server = LocalServer.start()

    @After
    fun stop() {
        server.stop()
        // the credentials and the licence don't outlive the test
        freshStart()
        License.clear()
        LCRoomDatabase.instance?.close()
        LCRoomDatabase.instance = null
    }

    @Test
    fun updateShowsNewerNotesInTheDevicesLanguage() {
        freshStart()
        // the database opens in the test's own locale (SQLite's German collation would take long)
        thread { LCApplication.instance.database.appLockScheduleDao().getAll() }.join()
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            start()
        } finally {
            Locale.setDefault(locale)
        }
    }

    private fun start() {
        Analytics.put(true, "SpfsPrivacyPolicy", "SpfsCategory")
        Analytics.put("v5.0.1", "SpfsPreVersion", "SpfsCategory")
        val first = Robolectric.buildActivity(FirstActivity::class.java).setup().get()
        waitLong(first) { AppDialogs.currentDialog?.isShowing == true }
        assertEquals("v5.1.0", Analytics.get(null, "SpfsPreVersion", "SpfsCategory"))
        val dialog = AppDialogs.currentDialog as AlertDialog
        if (BuildConfig.FLAVOR == "fet") {
            val list = dialog.findViewById<RecyclerView>(R.id.recycler_view)!!
            settle(first, 5)
            val rows = (0 until list.childCount).map { list.getChildAt(it) }
            // newest first; the German title where there is one, else the default
            assertEquals(listOf("Neu in 5.1.0", "What's new in 5.0.5"), rows.map { it.findViewById<TextView>(R.id.tv_title).text.toString() })
            assertEquals(listOf("Improvements and fixes.", "Faster scans."), rows.map { it.findViewById<TextView>(R.id.tv_message).text.toString() })
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // OK goes on with the start, to its last question
            waitLong(first) { AppDialogs.currentDialog !== dialog && AppDialogs.currentDialog?.isShowing == true }
        }
        val message = AppDialogs.currentDialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertEquals(first.getString(R.string.app_issue_permission), message)
    }
}

package com.ralsavo.sd3prj.security.navigation

import android.os.Environment
import android.view.View
import app.ui.MainFetActivity
import app.ui.MainFreeActivity
import com.ralsavo.sd3prj.premium.BuildConfig
import com.ralsavo.sd3prj.premium.R
import java.io.File
import java.util.Calendar
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** About in the free and fet menus (premium's menu has none): year, version, and the log copy. */
@RunWith(RobolectricTestRunner::class)
class AboutFlavorTest {
    @After
    fun end() = stop()

    @Test
    fun aboutShowsYearAndVersionAndItsTitleCopiesTheLog() {
        // A premium build returns at once, so the test passes there without checking anything.
        if (BuildConfig.FLAVOR == "premium") return
        val activity = start(if (BuildConfig.FLAVOR == "free") MainFreeActivity::class.java else MainFetActivity::class.java)
        shadowOf(activity).clickMenuItem(R.id.action_about)
        val about = dialog
        assertTrue(about.isShowing)
        val year = Calendar.getInstance()[Calendar.YEAR].toString()
        assertEquals(activity.getString(R.string.app_about_copyright, year), about.text(R.id.tv_copyright))
        assertEquals("v5.1.0-1021 (" + activity.getString(R.string.app_brand) + " pro)", about.text(R.id.tv_version))

        // Logging a marker first proves that the file read below is the live log, so the copy can
        // be compared with it as a whole.
        logger.Logger.info("about export marker")
        val log = File(activity.filesDir, "log/lionic-security.txt").readText()
        assertTrue(log.contains("about export marker"))
        assertTrue(about.findViewById<View>(R.id.tv_title)!!.performLongClick())
        val copy = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "lionic-security.txt")
        assertEquals(log, copy.readText())
    }
}

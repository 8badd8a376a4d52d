/*
 * Robolectric tests of app lock: locking apps from settings, the block screen, schedules of days
 * and minute ranges, intruder records, screens left during loading, and a failed camera capture.
 * start() gives each test a local server, a fresh start, a license, a credential, the stored
 * password "abcd1234", and three installed packages with icons: two launcher apps and one home
 * app. Schedules and records are read and written directly through the Room DAOs by way of db(),
 * which runs off the test thread. stop() closes the database and clears its singleton. UI steps
 * idle the main looper in 100 ms slices, and waitFor polls with real sleeps for up to 20 seconds.
 */
package com.ralsavo.sd3prj.security.applock

import android.Manifest
import android.app.AppOpsManager
import android.app.TimePickerDialog
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.ImageCapture
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogs
import app.dialog.DeviceUtils
import app.license.License
import app.ui.AppLockMainFragment
import app.ui.AppLockRecordFragment
import app.ui.AppLockScheduleFragment
import app.ui.AppLockSettingsFragment
import app.ui.TakePictureCoroutine
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.database.AppLockDao.AppLockRecord
import com.ralsavo.sd3prj.security.database.AppLockScheduleDao.AppLockSchedule
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.service.AppLockService
import com.ralsavo.sd3prj.security.service.ScreenOnOffService
import com.ralsavo.sd3prj.security.smoke.freshStart
import com.ralsavo.sd3prj.security.smoke.leaveWhileLoading
import com.ralsavo.sd3prj.security.view.AppLockBlockActivity
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import java.io.File
import java.time.Duration
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import util.Analytics

@RunWith(RobolectricTestRunner::class)
class AppLockJobsTest {
    /**
     * These are getters rather than stored values, so every use asks the current application and
     * database for its DAO.
     */
    private val app get() = LCApplication.getInstance()
    private val schedules get() = app.database.appLockScheduleDao()
    private val records get() = app.database.appLockDao()
    private lateinit var server: LocalServer
    /**
     * These are the very drawable objects installed as icons, kept by package name so
     * intruderRecords can compare them with the drawables shown in rows.
     */
    private val icons = HashMap<String, ColorDrawable>()

    @Before
    fun start() {
        server = LocalServer.start()
        freshStart()
        License.save(2, 2, Long.MAX_VALUE)
        CredentialLionic.setInstance("token", "uid", 3600)
        // The password is stored encrypted under SPData and marked as set; every password prompt
        // below types "abcd1234".
        DeviceUtils.writeEncryptedString("SPData", "abcd1234")
        Analytics.put(true, "GeneralSPSet", "GeneralCategory")
        // Zeta is installed before Alpha, yet settings lists Alpha first. The home app is never
        // listed there.
        install("com.example.zeta", "Zeta", Intent.CATEGORY_LAUNCHER)
        install("com.example.alpha", "Alpha", Intent.CATEGORY_LAUNCHER)
        install("com.example.home", "Home", Intent.CATEGORY_HOME)
    }

    @After
    fun stop() {
        server.stop()
        LCRoomDatabase.instance?.close()
        LCRoomDatabase.instance = null
    }

    private fun install(name: String, label: String, category: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
        })
        // The color is the package name's length, so com.example.zeta and com.example.home both
        // get 16.
        shadowOf(app.packageManager).setApplicationIcon(name, ColorDrawable(name.length).also { icons[name] = it })
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(name, "$name.Main"))
        // An ACTION_MAIN filter with the given category plus DEFAULT makes the package's Main
        // activity match launcher or home queries.
        shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName(name, "$name.Main"),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(category); addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /**
     * Advances the main looper's clock by 100 ms and runs whatever falls due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) {
            // check throws IllegalStateException on a timeout, whereas AvTestKit.waitFor fails an
            // assertion.
            check(System.currentTimeMillis() < end) { "timed out" }
            // The real sleep gives background threads time to run, and the idle then runs whatever
            // they posted to the main thread.
            Thread.sleep(20)
            idle()
        }
    }

    // Room refuses the main thread, the test's own
    private fun <T> db(query: () -> T): T = runBlocking(Dispatchers.IO) { query() }

    /**
     * The fragment currently in fl_content; the !! fails if it is empty.
     */
    private fun MainPremiumActivity.shown() = supportFragmentManager.findFragmentById(R.id.fl_content)!!

    private fun RecyclerView.row(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView

    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /**
     * Pulls intents until next returns null and gives their component class names in order. It is
     * used both to empty a queue and to read what a step started.
     */
    private fun drain(next: () -> Intent?) = generateSequence(next).map { it.component!!.className }.toList()

    // The premium main screen, its app lock row of the drawer, then [button] of the app lock home and
    // the password the app asks for before it goes on
    private fun appLockHome(button: Int? = null): MainPremiumActivity {
        val activity = Robolectric.buildActivity(MainPremiumActivity::class.java).setup().get()
        idle()
        val drawer = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Scrolling first gets row 3 bound, so its view holder exists to click.
        drawer.scrollToPosition(3)
        waitFor { drawer.findViewHolderForAdapterPosition(3) != null }
        drawer.row(3).performClick()
        idle()
        assertTrue(activity.shown() is AppLockMainFragment)
        // Without a button, the app lock home is returned and no password is asked.
        if (button != null) {
            activity.shown().requireView().click(button)
            val dialog = AppDialogs.currentDialog as AlertDialog
            dialog.findViewById<EditText>(R.id.password_input)!!.setText("abcd1234")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        return activity
    }

    private fun settings(): Pair<MainPremiumActivity, AppLockSettingsFragment> {
        // Usage access, overlay permission, a front-facing camera with id "1" and the camera
        // permission are all set up before the settings screen opens.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode("android:get_usage_stats", app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowSettings.setCanDrawOverlays(true)
        val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(camera)
            .set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", camera)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = appLockHome(R.id.b_settings)
        val settings = activity.shown() as AppLockSettingsFragment
        // The app list fills asynchronously.
        waitFor { settings.contentAdapter.itemCount > 0 }
        return activity to settings
    }

    @Test
    fun lockAnApp() {
        val (_, settings) = settings()
        // Only launcher apps appear, sorted by label.
        assertEquals(listOf("Alpha", "Zeta"), settings.contentAdapter.applicationDataList.map { it.name })
        // with a front camera the picture option shows; switched on, it is stored
        assertEquals(View.VISIBLE, settings.binding!!.clCamera.visibility)
        settings.binding!!.scPicture.performClick()
        assertEquals(true, Analytics.get(false, "PrivacyManagerAppLockPicture", "PrivacyManagerCategory"))
        val list = settings.binding!!.recyclerView
        val zeta = settings.contentAdapter.applicationDataList[1]
        // Empties the started-service queue so the next drain sees only what locking starts.
        drain { shadowOf(app).nextStartedService }
        list.row(1).click(R.id.iv_lock)
        waitFor { zeta.isLock }
        // Locking stores one schedule row with id 1 and no days or times.
        assertEquals(listOf(AppLockSchedule(1, "com.example.zeta", null, null, null)), db { schedules.getAll() })
        assertEquals(View.VISIBLE, list.row(1).findViewById<View>(R.id.iv_schedule).visibility)
        // Locking starts AppLockService and then ScreenOnOffService, in that order.
        assertEquals(listOf(AppLockService::class.java.name, ScreenOnOffService::class.java.name),
            drain { shadowOf(app).nextStartedService })
        // Empties the stopped-service queue so that unlocking's stops are read alone.
        drain { shadowOf(app).nextStoppedService }
        list.row(1).click(R.id.iv_lock)
        waitFor { !zeta.isLock }
        // Unlocking deletes the schedule row, stops both services and starts none.
        assertTrue(db { schedules.getAll() }.isEmpty())
        assertEquals(listOf(AppLockService::class.java.name, ScreenOnOffService::class.java.name),
            drain { shadowOf(app).nextStoppedService })
        assertEquals(listOf<String>(), drain { shadowOf(app).nextStartedService })
    }

    @Test
    fun blockedApp() {
        Analytics.put(true, "PrivacyManagerAppLockPicture", "PrivacyManagerCategory")
        // A schedule with no days or times for zeta, the same shape that locking from settings
        // stores.
        db { schedules.insert(AppLockSchedule("com.example.zeta", null, null, null)) }
        // The service is built and started directly, without the main screen.
        val service = Robolectric.buildService(AppLockService::class.java).create().startCommand(0, 1)
        try {
            shadowOf(app.getSystemService(UsageStatsManager::class.java))
                .addEvent("com.example.zeta", System.currentTimeMillis() + 300, UsageEvents.Event.MOVE_TO_FOREGROUND)
            waitFor { shadowOf(app).peekNextStartedActivity() != null }
        } finally {
            // The service is destroyed even if the wait times out.
            service.destroy()
        }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AppLockBlockActivity::class.java.name, intent.component!!.className)
        // The block screen is told which app it guards through the packageName extra.
        assertEquals("com.example.zeta", intent.getStringExtra("packageName"))
        val block = Robolectric.buildActivity(AppLockBlockActivity::class.java, intent).setup().get()
        idle()
        val input = block.findViewById<EditText>(R.id.password_input)
        input.setText("wrong")
        block.findViewById<View>(R.id.unlock_button).performClick()
        // A wrong password keeps the screen open and sets an error on the input.
        assertEquals(block.getString(R.string.app_security_password_incorrect), input.error)
        // no camera on this host: the record names no picture
        waitFor { db { records.getAll() }.isNotEmpty() }
        val record = db { records.getAll() }.single()
        // The record names zeta and has a null picture name.
        assertEquals("com.example.zeta" to null, record.packageName to record.pictureName)
        input.setText("abcd1234")
        block.findViewById<View>(R.id.unlock_button).performClick()
        // The right password finishes the block screen.
        assertTrue(block.isFinishing)
        // Once unlocked, zeta coming to the foreground again starts no new block screen.
        service.get().onForeground("com.example.zeta")
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
        block.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // Back on the block screen starts a home-category intent rather than returning to the
        // locked app.
        assertTrue(shadowOf(block).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun scheduleLocksOnlyInsideItsTime() {
        // Only the day of week, hour and minute are set; Calendar.set(DAY_OF_WEEK) moves within
        // the current week, and the seconds keep their current value.
        fun at(day: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_WEEK, day); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        }
        db {
            // Monday 22:00 to Tuesday 02:00, and Wednesday 08:00-18:00
            schedules.insert(AppLockSchedule("com.example.zeta", arrayListOf(1), 1320, 120))
            schedules.insert(AppLockSchedule("com.example.zeta", arrayListOf(3), 480, 1080))
            // Monday 23:00 is minute 1380, which is at least 1320. Tuesday 01:59 is minute 119,
            // which is below 120 and still inside Monday's range. Wednesday 08:00 is minute 480,
            // and the start is inclusive.
            val locked = listOf(at(Calendar.MONDAY, 23, 0), at(Calendar.TUESDAY, 1, 59), at(Calendar.WEDNESDAY, 8, 0))
                .map { AppLockService.isLocked(schedules, "com.example.zeta", it) }
            assertEquals(listOf(true, true, true), locked)
            // Monday 21:59 is before the start. Tuesday 02:00 and Wednesday 18:00 hit their ends,
            // which are exclusive. Tuesday 23:00 and Sunday have no schedule.
            val free = listOf(at(Calendar.MONDAY, 21, 59), at(Calendar.TUESDAY, 2, 0), at(Calendar.TUESDAY, 23, 0),
                at(Calendar.WEDNESDAY, 18, 0), at(Calendar.SUNDAY, 1, 0))
                .map { AppLockService.isLocked(schedules, "com.example.zeta", it) }
            assertEquals(listOf(false, false, false, false, false), free)
            // Alpha has no schedules, so it is never locked.
            assertFalse(AppLockService.isLocked(schedules, "com.example.alpha", at(Calendar.MONDAY, 23, 0)))
        }
    }

    @Test
    fun schedules() {
        // This always-locked row gives zeta a schedule icon in settings. stored() below never
        // lists it, since it has no days.
        db { schedules.insert(AppLockSchedule("com.example.zeta", null, null, null)) }
        val (activity, settings) = settings()
        settings.binding!!.recyclerView.row(1).click(R.id.iv_schedule)
        val fragment = activity.shown() as AppLockScheduleFragment
        val view = fragment.requireView()
        val list = view.findViewById<RecyclerView>(R.id.recycler_view)
        // findByDay rows as (days, from, to).
        fun stored() = db { schedules.findByDay("com.example.zeta") }.map { Triple(it.days, it.from, it.to) }
        fun save(dialog: AlertDialog) = dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }
        // Add: Mon-Fri 08:00-18:00 unless changed
        view.click(R.id.b_add)
        save(AppDialogs.currentDialog as AlertDialog)
        waitFor { fragment.contentAdapter.itemCount == 1 }
        // The new row is days 1 to 5, with 480 = 08:00 and 1080 = 18:00.
        assertEquals(listOf(Triple(arrayListOf(1, 2, 3, 4, 5), 480, 1080)), stored())
        // the same time again overlaps on every day: refused
        view.click(R.id.b_add)
        save(AppDialogs.currentDialog as AlertDialog)
        val duplicated = app.getString(R.string.privacymanager_applock_schedule_list_duplicated)
        waitFor { ShadowToast.getTextOfLatestToast() == duplicated }
        // The refused add leaves one row.
        assertEquals(1, stored().size)
        // Edit: 12:05 AM to 12:30 PM
        list.row(0).performClick()
        idle()
        val dialog = AppDialogs.currentDialog as AlertDialog
        for ((id, time) in listOf(R.id.tv_from_value to (0 to 5), R.id.tv_to_value to (12 to 30))) {
            dialog.findViewById<View>(id)!!.performClick()
            idle()
            val picker = AppDialogs.currentDialog as TimePickerDialog
            // updateTime takes 24-hour values: (0, 5) is 12:05 AM and (12, 30) is 12:30 PM.
            picker.updateTime(time.first, time.second)
            picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        assertEquals("12:05 AM" to "12:30 PM", dialog.findViewById<TextView>(R.id.tv_from_value)!!.text.toString() to
            dialog.findViewById<TextView>(R.id.tv_to_value)!!.text.toString())
        save(dialog)
        waitFor { list.row(0).findViewById<TextView>(R.id.tv_time).text.toString() == "12:05 AM-12:30 PM" }
        // 0*60+5 = 5 and 12*60+30 = 750, and the days are unchanged by the edit.
        assertEquals(Triple(arrayListOf(1, 2, 3, 4, 5), 5, 750), stored().single())
        // Delete the selected row
        view.click(R.id.b_delete)
        list.row(0).performClick()
        view.click(R.id.b_ok)
        waitFor { fragment.contentAdapter.itemCount == 0 }
        assertEquals(listOf<Any>(), stored())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tv_no_items).visibility)
    }

    @Test
    fun intruderRecords() {
        val now = System.currentTimeMillis()
        // Only shot.png exists, so lost.png stands for a missing picture file.
        File(app.filesDir, "shot.png").writeBytes(ByteArray(8))
        db {
            records.insert(AppLockRecord("com.example.zeta", "shot.png", now - 2000))
            records.insert(AppLockRecord("com.example.alpha", "lost.png", now - 1000))
            // com.example.removed is not installed, and its record has no picture.
            records.insert(AppLockRecord("com.example.removed", null, now))
        }
        val activity = appLockHome()
        val home = activity.shown()
        // The home shows the number of records, here 3.
        waitFor { home.requireView().findViewById<TextView>(R.id.description_value).text.toString() == "3" }
        home.requireView().click(R.id.cl_summary)
        val dialog = AppDialogs.currentDialog as AlertDialog
        dialog.findViewById<EditText>(R.id.password_input)!!.setText("abcd1234")
        // Opening the records asks for the password.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val fragment = activity.shown() as AppLockRecordFragment
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.findViewHolderForAdapterPosition(2) != null }
        fun title(i: Int) = list.row(i).findViewById<TextView>(R.id.tv_title).text.toString()
        // Rows come newest first: removed (now), Alpha (now - 1000), Zeta (now - 2000). An
        // uninstalled package is titled by its package name, and installed ones by their label.
        assertEquals(listOf("com.example.removed", "Alpha", "Zeta"), (0..2).map { title(it) })
        fun icon(i: Int) = list.row(i).findViewById<ImageView>(R.id.iv_logo).drawable
        // An uninstalled package gets the ic_uninstall icon; installed packages show the very
        // drawables set at install.
        assertEquals(R.drawable.ic_uninstall, shadowOf(icon(0)).createdFromResId)
        assertEquals(listOf(icons["com.example.alpha"], icons["com.example.zeta"]), listOf(icon(1), icon(2)))
        // Zeta's photo, Alpha's missing one
        list.row(2).performClick()
        idle()
        assertTrue(AppDialogs.currentDialog!!.isShowing)
        // Zeta's existing file opens a dialog containing the picture view.
        assertTrue(AppDialogs.currentDialog!!.findViewById<ImageView>(R.id.iv_picture) != null)
        AppDialogs.currentDialog!!.dismiss()
        list.row(1).performClick()
        idle()
        // Alpha's missing file gives a toast instead of a dialog.
        assertEquals(app.getString(R.string.privacymanager_applock_record_not_exist), ShadowToast.getTextOfLatestToast())
        // delete two, the home counts the one left
        fragment.requireView().click(R.id.b_delete)
        list.row(0).performClick()
        // Rows 0 and 2 are removed and Zeta, which leaves only Alpha.
        list.row(2).performClick()
        fragment.requireView().click(R.id.b_ok)
        waitFor { fragment.contentAdapter.itemCount == 1 }
        assertEquals(listOf("com.example.alpha"), db { records.getAll() }.map { it.packageName })
        activity.onBackPressed()
        idle()
        val back = activity.shown()
        // Going back to the home reloads its count, now 1.
        waitFor { back.requireView().findViewById<TextView>(R.id.description_value).text.toString() == "1" }
    }

    @Test
    fun screensLeftWhileLoading() {
        // One schedule, so the schedule screen has exactly one row to load.
        db { schedules.insert(AppLockSchedule("com.example.zeta", arrayListOf(1), 480, 1080)) }
        val activity = Robolectric.buildActivity(MainPremiumActivity::class.java).setup().get()
        idle()
        val home = AppLockMainFragment()
        val settings = AppLockSettingsFragment()
        // The schedule screen takes the package whose schedules it shows from its arguments.
        val schedule = AppLockScheduleFragment().apply { arguments = Bundle().apply { putString("packageName", "com.example.zeta") } }
        val records = AppLockRecordFragment()
        // Each screen is paired with a check that its load finished: no records ("0"), two
        // lockable apps, one schedule, an empty record list.
        for ((screen, loaded) in listOf(home to { home.binding!!.descriptionValue.text.toString() == "0" },
                settings to { settings.contentAdapter.itemCount == 2 }, schedule to { schedule.contentAdapter.itemCount == 1 },
                records to { records.binding!!.tvNoItems.isShown })) {
            // The helper's returned list of throwables must be empty.
            assertEquals(listOf<Throwable>(), leaveWhileLoading(activity, screen))
            // back on the screen, its load runs again
            activity.supportFragmentManager.popBackStackImmediate()
            waitFor(loaded)
        }
    }

    @Test
    fun scheduleFromMidnightBesideOneEndingThere() {
        // Monday 10:00 PM to 12:00 AM
        db { schedules.insert(AppLockSchedule("com.example.zeta", arrayListOf(1), 1320, 0)) }
        val (activity, settings) = settings()
        settings.binding!!.recyclerView.row(1).click(R.id.iv_schedule)
        val fragment = activity.shown() as AppLockScheduleFragment
        waitFor { fragment.contentAdapter.itemCount == 1 }
        // Mon-Fri from 12:00 AM only touches it on Tuesday
        fragment.requireView().click(R.id.b_add)
        val dialog = AppDialogs.currentDialog as AlertDialog
        dialog.findViewById<View>(R.id.tv_from_value)!!.performClick()
        idle()
        val picker = AppDialogs.currentDialog as TimePickerDialog
        // Only the start is changed, to 0:00; the end keeps its default of 1080 (18:00).
        picker.updateTime(0, 0)
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick()
        idle()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { fragment.contentAdapter.itemCount == 2 }
        // Monday's 1320 to 0 ends exactly where Tuesday's 0 to 1080 begins, so the add is stored
        // rather than refused as an overlap.
        assertEquals(setOf(1320 to 0, 0 to 1080), db { schedules.findByDay("com.example.zeta") }.map { it.from to it.to }.toSet())
    }

    @Test
    fun failedPictureIsLogged() {
        // The block screen is opened directly, with only the packageName extra.
        val intent = Intent().putExtra("packageName", "com.example.zeta")
        val block = Robolectric.buildActivity(AppLockBlockActivity::class.java, intent).setup().get()
        // bound to no camera, the capture fails at once
        block.cameraController = ImageCapture.Builder().build()
        // The capture is started from an IO thread and blocks until run returns.
        runBlocking(Dispatchers.IO) { TakePictureCoroutine(block).run() }
        // the failure comes on the main thread: logged as the caller's own catch does, not thrown
        waitFor { ShadowLog.getLogsForTag("Security").any { it.type == Log.ERROR && "Take picture fail" in it.msg } }
    }
}

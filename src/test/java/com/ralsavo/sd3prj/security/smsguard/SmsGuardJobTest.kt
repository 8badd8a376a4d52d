/*
 * Robolectric tests that drive the SMS guard through MainPremiumActivity, each starting from a
 * fresh state with a LocalServer, a saved license, a credential and the accessibility service
 * switched on. The main test enables the guard from the drawer and feeds SmsService a two-part SMS
 * broadcast. It then checks the stored record, the notification and the home's 30-day count, and
 * disables the guard. Other tests cover the records screen by day (reply and delete), enabling
 * before accessibility is on, and leaving screens mid-load. The companion's helpers are imported
 * by the URL filter and web protection tests, so changing them affects those tests too.
 */
package com.ralsavo.sd3prj.security.smsguard

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.provider.Telephony
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogs
import app.license.License
import app.ui.SmsGuardMainFragment
import app.ui.SmsGuardRecordFragment
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import com.ralsavo.sd3prj.security.database.SmsGuardDao.SmsGuardRecord
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.service.SmsService
import com.ralsavo.sd3prj.security.service.UrlFilterAccessibilityService
import com.ralsavo.sd3prj.security.smoke.freshStart
import com.ralsavo.sd3prj.security.smoke.leaveWhileLoading
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.smoke.waitFor
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import com.shrikanthravi.collapsiblecalendarview.data.Day
import com.shrikanthravi.collapsiblecalendarview.widget.CollapsibleCalendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import util.Analytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// SMS guard from the premium drawer: enable, an SMS with a listed URL, the home count, disable
@RunWith(RobolectricTestRunner::class)
class SmsGuardJobTest {
    /**
     * Started in start() and stopped in stop(), so each test gets its own server.
     */
    private lateinit var server: LocalServer
    private lateinit var controller: ActivityController<MainPremiumActivity>
    /**
     * Getters rather than stored values, so every access goes through the current application
     * instance and its current database.
     */
    private val app get() = LCApplication.getInstance()
    private val dao get() = app.database.smsGuardDao()

    @Before
    fun start() {
        server = LocalServer.start()
        freshStart()
        // Saved before the activity is built, so setup() already sees the license.
        License.save(3, 2, Long.MAX_VALUE)
        CredentialLionic.setInstance("id-token", "uid-1", 3600)
        // Switched on before the activity exists, so enabling the guard needs no trip to the
        // system settings; enableWaitsForTheAccessibilityService clears it to test that path.
        accessibility(app)
        // setup() runs the activity through create, start and resume before the first settle.
        controller = Robolectric.buildActivity(MainPremiumActivity::class.java).setup()
        settle(controller.get())
    }

    @After
    fun stop() {
        // Finishing first and then driving the lifecycle to destroy lets the activity's cleanup
        // run before the server and database go away.
        controller.get().finish()
        controller.pause().stop().destroy()
        server.stop()
        // Closing and clearing the shared database instance lets the next test's freshStart open a
        // new one.
        LCRoomDatabase.instance?.close()
        LCRoomDatabase.instance = null
    }

    /**
     * The range 0 to Long.MAX_VALUE takes every stored record; runBlocking on IO keeps the Room
     * query off the main thread while the test waits for it.
     */
    private fun records() = runBlocking(Dispatchers.IO) { dao.getByTimeRange(0, Long.MAX_VALUE) }

    @Test
    fun enableThenSuspiciousSmsNotifiesRecordsAndCountsThenDisable() {
        val activity = controller.get()
        // Drawer row 5 opens the SMS guard home in fl_content.
        drawer(activity, 5)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fl_content) as SmsGuardMainFragment
        fragment.binding!!.bEnable.performClick()
        settle(activity, 5)
        // The default passed is false, so true here proves the enable flag was stored.
        assertEquals(true, Analytics.get(false, "SafeBrowsingSmsGuardEnable", "SafeBrowsingCategory"))
        assertEquals(activity.getString(R.string.general_disable), fragment.binding!!.bEnable.text.toString())
        // nextStartedService removes the intent from Robolectric's queue, so a later call sees
        // only newer starts.
        val started = shadowOf(app).nextStartedService
        assertEquals(SmsService::class.java.name, started.component!!.className)

        // Robolectric records startService without running the service, so the test builds it from
        // the recorded intent and calls create() itself.
        val service = Robolectric.buildService(SmsService::class.java, started).create()
        // The link comes in two parts from one sender; another sender's link is clean
        app.sendBroadcast(sms(listOf("5551234" to "Win now: http://malware.exa", "5551234" to "mple.test/prize", "5559876" to "see https://news.example.test")))
        // The SMS is handled asynchronously; waitFor polls until a record lands, and settle then
        // lets the notification post.
        waitFor(activity) { records().isNotEmpty() }
        settle(activity, 10)
        // single() fails unless the two parts were joined into exactly one record and the clean
        // sender produced none.
        val record = records().single()
        assertEquals("5551234", record.address)
        assertEquals("http://malware.example.test/prize", record.url)
        assertEquals("Win now: http://malware.example.test/prize", record.message)
        val title = app.getString(R.string.safebrowsing_smsguard_suspicious_sms_title)
        // The notification is picked by its title extra; single() fails if the guard posted none
        // or several with that title.
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .single { it.extras.getString("android.title") == title }
        // savedIntent is the intent wrapped by the PendingIntent; tapping opens an sms: URI for
        // the sender.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, tap.action)
        assertEquals("sms:5551234", tap.dataString)

        // The home's 30-day count follows; an older record stays out
        runBlocking(Dispatchers.IO) { dao.insert(SmsGuardRecord(System.currentTimeMillis() - 40 * 86400000L, "1", "m", "u", 20)) }
        // Pausing and resuming makes the home reload its count with the older record present.
        controller.pause().resume()
        settle(activity, 10)
        // Only the record from the SMS falls inside 30 days, so the count stays "1".
        assertEquals("1", fragment.binding!!.tvThreatValue.text.toString())

        // The same button now disables the guard.
        fragment.binding!!.bEnable.performClick()
        settle(activity, 5)
        // The default here is true, so false proves a stored false rather than a missing key.
        assertEquals(false, Analytics.get(true, "SafeBrowsingSmsGuardEnable", "SafeBrowsingCategory"))
        assertEquals(SmsService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The service was built by hand, so the test destroys it.
        service.destroy()
    }


    @Test
    fun recordsByDayReplyAndDelete() {
        val now = System.currentTimeMillis()
        // 2 * 86400000 ms is two days earlier, so the calendar marks a second day.
        val older = now - 2 * 86400000L
        runBlocking(Dispatchers.IO) {
            // Today's two records are 1 s and 2 s old, so the newer one, a, should be listed
            // first.
            dao.insert(SmsGuardRecord(now - 1000, "5551234", "m1", "http://malware.example.test/a", 20))
            dao.insert(SmsGuardRecord(now - 2000, "5550000", "m2", "http://phishing.example.test/b", 10))
            dao.insert(SmsGuardRecord(older, "5557777", "m3", "http://malware.example.test/c", 20))
        }
        val activity = controller.get()
        // commitNow puts the home in place synchronously, skipping the drawer.
        activity.supportFragmentManager.beginTransaction().replace(R.id.fl_content, SmsGuardMainFragment()).commitNow()
        settle(activity, 10)
        // Tapping the summary opens SmsGuardRecordFragment in fl_content.
        activity.findViewById<View>(R.id.cl_summary).performClick()
        settle(activity, 20)
        val records = activity.supportFragmentManager.findFragmentById(R.id.fl_content) as SmsGuardRecordFragment
        val calendar = activity.findViewById<CollapsibleCalendar>(R.id.calendar_view)
        // both days with records are marked; today's are listed, newest first
        assertEquals(setOf(day(now), day(older)), tags(calendar))
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Rows 0 and 1 must be bound; text() throws on a row that was not laid out.
        assertEquals(listOf("http://malware.example.test/a", "http://phishing.example.test/b"), (0..1).map { text(list, it, R.id.tv_url) })
        // The row time is HH:mm in the default locale, so the expected value is formatted the same
        // way.
        assertEquals(SimpleDateFormat("HH:mm", Locale.getDefault()).format(now - 1000), text(list, 0, R.id.tv_time))
        assertTrue(text(list, 1, R.id.tv_phone).contains("5550000"))
        // reply to the sender of a row
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.expand_icon).performClick()
        assertEquals("sms:5550000", shadowOf(activity).nextStartedActivity.dataString)
        // picking the older day lists its record alone
        calendar.select(day(older))
        settle(activity, 10)
        assertEquals(listOf("http://malware.example.test/c"), (0 until list.adapter!!.itemCount).map { text(list, it, R.id.tv_url) })
        // delete: select mode, pick the row, OK, confirm
        calendar.select(day(now))
        settle(activity, 10)
        activity.findViewById<View>(R.id.b_delete).performClick()
        settle(activity, 5)
        // In select mode a tap on item_container marks the row instead of expanding it.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.item_container).performClick()
        activity.findViewById<View>(R.id.b_ok).performClick()
        (AppDialogs.currentDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The delete runs asynchronously; polling waits until one of the three records is gone.
        waitFor(activity) { records().size == 2 }
        settle(activity, 10)
        // Today's newer record is gone; the remaining times are the 2 s old one and the
        // two-day-old one.
        assertEquals(listOf(now - 2000, older), records().map { it.time })
        assertEquals(listOf("http://phishing.example.test/b"), (0 until list.adapter!!.itemCount).map { text(list, it, R.id.tv_url) })
        // The fragment clears its selection after the delete.
        assertTrue(records.selectedRecords.isEmpty())
    }

    @Test
    fun enableWaitsForTheAccessibilityService() {
        // An empty service list means the accessibility service is off, so enabling must go
        // through the settings.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
        val activity = controller.get()
        activity.supportFragmentManager.beginTransaction().replace(R.id.fl_content, SmsGuardMainFragment()).commitNow()
        settle(activity, 10)
        // With accessibility off, Enable shows a dialog instead of enabling at once.
        activity.findViewById<View>(R.id.b_enable).performClick()
        (AppDialogs.currentDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(activity, 2)
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.action)
        // Nothing is stored yet; enabling waits for the settings screen to return.
        assertEquals(false, Analytics.get(false, "SafeBrowsingSmsGuardEnable", "SafeBrowsingCategory"))
        accessibility(app)
        // The result is delivered only after accessibility is switched on, so the guard's check on
        // return finds it and finishes enabling.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertEquals(true, Analytics.get(false, "SafeBrowsingSmsGuardEnable", "SafeBrowsingCategory"))
        assertEquals(SmsService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun leavingTheHomeBeforeItsCountLoads() = assertEquals(listOf<Throwable>(), leaveWhileLoading(controller.get(), SmsGuardMainFragment()))

    @Test
    fun leavingTheRecordsBeforeTheyLoad() {
        // A stored record gives the records screen something to load when it is left.
        runBlocking(Dispatchers.IO) { dao.insert(SmsGuardRecord(System.currentTimeMillis() - 1000, "5551234", "m1", "http://malware.example.test/a", 20)) }
        assertEquals(listOf<Throwable>(), leaveWhileLoading(controller.get(), SmsGuardRecordFragment()))
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, and the !!
     * turns that into a failure.
     */
    private fun text(list: RecyclerView, position: Int, id: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    companion object {
        // Used with positions 4, 5 and 7 by the three job tests.
        fun drawer(activity: Activity, position: Int) {
            val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
            // Scrolling first makes the row bound, since findViewHolderForAdapterPosition returns
            // null for rows that are off screen.
            list.scrollToPosition(position)
            settle(activity, 5)
            list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            settle(activity, 20)
        }

        // A new password, where a screen asks for one
        fun password() {
            // Both fields get the same text, so the confirmation matches.
            AppDialogs.currentDialog!!.findViewById<EditText>(R.id.password_input).setText("abcd1234")
            AppDialogs.currentDialog!!.findViewById<EditText>(R.id.confirm_input).setText("abcd1234")
            (AppDialogs.currentDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }

        // Uses the default time zone, so it matches how the screens split days; Calendar.MONTH is
        // zero-based and is passed to Day unchanged.
        fun day(time: Long) = Calendar.getInstance().let {
            it.timeInMillis = time
            Day(it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DAY_OF_MONTH))
        }

        // The days the calendar marks
        @Suppress("UNCHECKED_CAST")
        fun tags(calendar: CollapsibleCalendar) = (CollapsibleCalendar::class.java.getDeclaredField("eventTags")
            .apply { isAccessible = true }.get(calendar) as List<Day>).toSet()

        // The accessibility service switched on in the system settings
        fun accessibility(context: Context) {
            // Both the global switch and the component entry in "package/class" form are set,
            // since the secure setting lists enabled services by component.
            Settings.Secure.putInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
            Settings.Secure.putString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "${context.packageName}/${UrlFilterAccessibilityService::class.java.name}")
        }

        // An SMS_RECEIVED broadcast of GSM deliver PDUs (UCS-2 text), one per (sender, text)
        fun sms(parts: List<Pair<String, String>>): Intent {
            // The sender's digits are packed two per byte with the nibbles swapped, padded with F
            // when odd: "5551234" becomes "5551234F", chunks 55 51 23 4F, swapped 55 15 32 F4.
            val pdus = parts.map { (sender, text) ->
                val digits = (if (sender.length % 2 == 1) sender + "F" else sender).chunked(2)
                    .map { ("" + it[1] + it[0]).toInt(16).toByte() }
                // UTF-16BE gives two bytes per character, so "mple.test/prize" (15 characters) is
                // a 30-byte body.
                val body = text.toByteArray(Charsets.UTF_16BE)
                // The address length byte is the sender's digit count, not its byte count; the
                // body length is one byte, which holds bodies up to 127 characters (254 bytes).
                byteArrayOf(0, 0x04, sender.length.toByte(), 0x81.toByte()) + digits.toByteArray() +
                    byteArrayOf(0, 0x08, 0x52, 0x21, 0x61, 0, 0, 0, 0, body.size.toByte()) + body
            }
            // The PDUs go in the "pdus" extra as an Object array, with the "3gpp" format that
            // matches the GSM encoding.
            return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", pdus.toTypedArray<Any>() as java.io.Serializable)
                .putExtra("format", "3gpp")
        }
    }
}

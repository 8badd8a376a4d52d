/*
 * Drives the antivirus settings screen inside the real main activity. setUp resets shared state,
 * opens the settings fragment with a click and waits until the fragment is attached. Each test
 * clicks preferences, answers the dialog that AppDialogs holds, idles the main looper so posted
 * work runs, and then checks the values stored in Analytics under "AntivirusCategory", the scan
 * alarm, toasts, and started activities or services.
 */
package com.ralsavo.sd3prj.security.antivirus

import android.app.Activity
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import app.dialog.AppDialogs
import app.ui.AntivirusSettingsFragment
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.antivirus.AvTestKit.app
import com.ralsavo.sd3prj.security.service.AvUpdateService
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import util.Analytics
import java.util.Calendar

/** Job 3: the antivirus settings. */
@RunWith(RobolectricTestRunner::class)
class AntivirusSettingsTest {
    private lateinit var activity: MainPremiumActivity
    private lateinit var settings: AntivirusSettingsFragment

    @Before
    fun setUp() {
        AvTestKit.reset()
        activity = Robolectric.buildActivity(MainPremiumActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.b_settings).performClick()
        // The fragment is attached later, so looking it up straight after the click could find
        // nothing.
        AvTestKit.waitFor { activity.supportFragmentManager.findFragmentByTag(AntivirusSettingsFragment::class.java.name) != null }
        settings = activity.supportFragmentManager.findFragmentByTag(AntivirusSettingsFragment::class.java.name) as AntivirusSettingsFragment
    }

    private fun click(key: String) {
        settings.findPreference<Preference>(key)!!.performClick()
        // Idling lets the dialogs and listeners posted by the click run before the test inspects
        // them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pref(key: String, default: Any?) = Analytics.get(default, key, "AntivirusCategory")

    private fun dialog() = AppDialogs.currentDialog as AlertDialog

    private fun scanAlarm() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .single { shadowOf(it.operation).savedIntent.getIntExtra("id", 0) == 10 }

    /** Ticks exactly [days] (0 = Sunday) in the day dialog and presses OK. */
    private fun pickDays(vararg days: Int) {
        click("p_week")
        val list = dialog().listView
        // Binding a row shows its tick; only the rows on screen are bound
        val rows = (0..6).map { list.adapter.getView(it, null, list) }
        // Only rows whose tick differs from the wanted state are clicked, so the result is the
        // same whatever was ticked before.
        for (i in 0..6) if (list.isItemChecked(i) != (i in days)) list.performItemClick(rows[i], i, i.toLong())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun scheduleWritesThePlanAndSetsTheScanAlarm() {
        click("AntivirusScanUpdate")
        assertEquals(true, pref("AntivirusScanUpdate", false))
        click("AntivirusScanScheduleOnTime")
        assertEquals(true, pref("AntivirusScanScheduleOnTime", false))
        pickDays(1)
        click("p_time")
        (AppDialogs.currentDialog as TimePickerDialog).apply { updateTime(0, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The plan has seven day flags starting at Sunday, then the hour and the minute: Monday
        // alone, at 0:30, gives "0,1,0,0,0,0,0,0,30".
        assertEquals("0,1,0,0,0,0,0,0,30", pref("AntivirusScanScheduleTime", null))
        val next = Calendar.getInstance().apply { timeInMillis = scanAlarm().triggerAtTime }
        // From any current time, the next trigger falls on a Monday at 00:30.
        assertEquals(listOf(Calendar.MONDAY, 0, 30), listOf(next.get(Calendar.DAY_OF_WEEK), next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE)))
        // The summary shows the time in 12-hour form.
        assertEquals("12:30 AM", settings.findPreference<Preference>("p_time")!!.summary)
    }

    @Test
    fun emptyDaySetIsRefused() {
        click("AntivirusScanScheduleOnTime")
        val plan = pref("AntivirusScanScheduleTime", null)
        pickDays()
        // Pressing OK with no day ticked shows the "select empty" toast and leaves the stored plan
        // unchanged.
        assertEquals(app.getString(R.string.general_select_empty), ShadowToast.getTextOfLatestToast())
        assertEquals(plan, pref("AntivirusScanScheduleTime", null))
    }

    @Test
    fun dataAsksForStorageAccessFirst() {
        // Gives the shadow environment an external storage directory for the data option to work
        // with.
        ShadowEnvironment.addExternalDir(app.getExternalFilesDir(null)!!.path)
        allFilesAccess(AppOpsManager.MODE_ERRORED)
        click("AntivirusScanData")
        // The option stays off until access is granted, and the click shows a dialog first.
        assertEquals(false, pref("AntivirusScanData", false))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val access = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", access.intent.action)
        // Access is set to allowed before the result arrives, so the check made on return finds it
        // granted.
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        shadowOf(activity).receiveResult(access.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, pref("AntivirusScanData", false))
        assertTrue(settings.dataPreference!!.isChecked)
    }

    private fun allFilesAccess(mode: Int) =
        app.getSystemService(AppOpsManager::class.java).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)

    @Test
    fun sdCardNeedsAVolume() {
        val sdCard = settings.findPreference<Preference>("AntivirusScanSDCard")!!
        // With no removable volume the SD card option is hidden.
        assertFalse(sdCard.isVisible)
        // Calling the change handler directly still refuses to store true without a volume.
        settings.onPreferenceChange(sdCard, true)
        assertEquals(false, pref("AntivirusScanSDCard", false))
    }

    @Test
    fun cloudAsksForConsent() {
        click("AntivirusScanCloud")
        // Read with a default of true, this shows the first click stored false.
        assertEquals(false, pref("AntivirusScanCloud", true))
        click("AntivirusScanCloud")
        // The negative answer leaves both the stored value and the tick off.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, pref("AntivirusScanCloud", true))
        assertFalse(settings.cloudPreference!!.isChecked)
        click("AntivirusScanCloud")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Only the positive answer stores the agreement and ticks the option.
        assertEquals(true, pref("AntivirusScanCloudAgree", false))
        assertTrue(settings.cloudPreference!!.isChecked)
    }

    @Test
    fun updateNowStartsTheUpdate() {
        click("p_now")
        // The update starts as a service, together with a toast.
        assertEquals(AvUpdateService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        assertEquals(app.getString(R.string.antivirus_scan_update_notify), ShadowToast.getTextOfLatestToast())
    }
}

package com.ralsavo.sd3prj.security.navigation

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogs
import app.dialog.DeviceUtils
import app.license.License
import app.ui.SettingsFragment
import app.ui.WebProtectionRecordFragment
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import com.ralsavo.sd3prj.security.smoke.freshStart
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.Analytics

/** The app password: set at the first gated feature, asked for afterwards, changed in Settings. */
@RunWith(RobolectricTestRunner::class)
class AppPasswordTest {
    private lateinit var activity: MainPremiumActivity

    @Before
    fun start() {
        freshStart()
        License.clear()
        CredentialLionic.setInstance("id-token", "uid-1", 3600)
        License.save(3, 2, Long.MAX_VALUE)
        activity = Robolectric.buildActivity(MainPremiumActivity::class.java).setup().get()
        settle(activity)
    }

    @After
    fun stop() {
        License.clear()
        LCRoomDatabase.instance?.close()
        LCRoomDatabase.instance = null
    }

    private val dialog get() = AppDialogs.currentDialog as AlertDialog
    private fun field(id: Int) = dialog.findViewById<EditText>(id)!!

    // Types into the open password dialog and presses OK; the error each field shows then
    private fun enter(password: String, confirm: String? = null): List<CharSequence?> {
        val open = dialog
        field(R.id.password_input).setText(password)
        if (confirm != null) field(R.id.confirm_input).setText(confirm)
        open.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(activity, 2)
        return listOf(open.findViewById<EditText>(R.id.password_input)!!.error, open.findViewById<EditText>(R.id.confirm_input)!!.error)
    }

    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fl_content)

    // Web protection's row in the drawer, then its record summary, which the password guards
    private fun openWebProtectionRecords() {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        settle(activity, 10)
        activity.findViewById<View>(R.id.cl_summary).performClick()
        settle(activity, 2)
    }

    @Test
    fun setAtFirstGatedFeatureThenAskedForAndChangedInSettings() {
        openWebProtectionRecords()
        assertEquals(activity.getString(R.string.app_security_password), dialog.findViewById<android.widget.TextView>(R.id.tv_title)!!.text)
        assertEquals(View.VISIBLE, field(R.id.confirm_input).visibility)
        val s = { id: Int -> activity.getString(id) }
        assertEquals(listOf(s(R.string.app_security_password_empty), null), enter("", ""))
        assertEquals(listOf(s(R.string.app_security_password_invalid), null), enter("abc 1234", "abc 1234"))
        assertEquals(s(R.string.app_security_password_invalid), enter("abc1234", "abc1234")[0])
        assertEquals(s(R.string.app_security_password_different), enter("abcd1234", "abcd1235")[1])
        assertTrue(dialog.isShowing)
        assertFalse(Analytics.get(false, "GeneralSPSet", "GeneralCategory") as Boolean)

        enter("abcd1234", "abcd1234")
        assertNull(AppDialogs.currentDialog)
        assertEquals(true, Analytics.get(false, "GeneralSPSet", "GeneralCategory"))
        assertEquals("abcd1234", DeviceUtils.readEncryptedString("SPData"))
        val raw = LCApplication.instance.getFileStreamPath("SPData").readBytes()
        assertFalse(String(raw, Charsets.ISO_8859_1).contains("abcd1234"))
        // the feature goes on: its records open
        settle(activity, 10)
        assertTrue(shown() is WebProtectionRecordFragment)

        // afterwards the gate asks for it, and refuses a wrong one
        activity.onBackPressed()
        settle(activity, 10)
        activity.findViewById<View>(R.id.cl_summary).performClick()
        settle(activity, 2)
        assertEquals(activity.getString(R.string.app_security_password_verify), dialog.findViewById<android.widget.TextView>(R.id.tv_title)!!.text)
        assertEquals(View.GONE, field(R.id.confirm_input).visibility)
        assertEquals(s(R.string.app_security_password_incorrect), enter("abcd12345")[0])
        assertEquals(s(R.string.app_security_password_incorrect), enter("")[0])
        enter("abcd1234")
        assertNull(AppDialogs.currentDialog)
        settle(activity, 10)
        assertTrue(shown() is WebProtectionRecordFragment)

        // Settings' password item: the old one first, then the new one twice
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        settle(activity, 10)
        val settings = activity.supportFragmentManager.findFragmentById(R.id.fl_content) as SettingsFragment
        settings.findPreference<Preference>("p_security_password")!!.performClick()
        settle(activity, 2)
        assertEquals(s(R.string.app_security_password_incorrect), enter("wrong123")[0])
        enter("abcd1234")
        assertEquals(View.VISIBLE, field(R.id.confirm_input).visibility)
        enter("efgh5678", "efgh5678")
        assertNull(AppDialogs.currentDialog)
        assertEquals("efgh5678", DeviceUtils.readEncryptedString("SPData"))
    }
}

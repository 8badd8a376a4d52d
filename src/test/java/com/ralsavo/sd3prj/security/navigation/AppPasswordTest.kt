/*
 * Follows the app password through its life on the premium main screen. The first gated feature
 * asks for a new password, later visits ask to verify it, and Settings changes it. A signed-in
 * credential and a licence are installed when the activity starts, so only the password stands
 * between the row and its records. Each dialog step goes through enter.
 */
package com.ralsavo.sd3prj.security.navigation

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.preference.Preference
import app.dialog.AppDialogs
import app.dialog.DeviceUtils
import app.license.License
import app.ui.SettingsFragment
import app.ui.WebProtectionRecordFragment
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.Analytics

/** The app password: set at the first gated feature, asked for afterwards, changed in Settings. */
@RunWith(RobolectricTestRunner::class)
class AppPasswordTest {
    private val activity = start(MainPremiumActivity::class.java) {
        CredentialLionic.setInstance("id-token", "uid-1", 3600)
        License.save(3, 2, Long.MAX_VALUE)
    }

    @After
    fun end() = stop()

    private fun s(id: Int) = activity.getString(id)
    private fun field(id: Int) = dialog.findViewById<EditText>(id)!!

    // Types into the open password dialog and presses OK; the error each field shows then
    private fun enter(password: String, confirm: String? = null): List<CharSequence?> {
        // Both fields are captured before OK is pressed, so their errors can still be read from
        // these same views after OK closes or replaces the dialog.
        val password0 = field(R.id.password_input)
        val confirm0 = field(R.id.confirm_input)
        password0.setText(password)
        // A null confirm leaves the confirm field untouched, which is what the verify dialog needs
        // because its confirm field is hidden.
        if (confirm != null) confirm0.setText(confirm)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(activity, 2)
        return listOf(password0.error, confirm0.error)
    }

    @Test
    fun setAtFirstGatedFeatureThenAskedForAndChangedInSettings() {
        // web protection's records are behind the password
        activity.row(4)
        activity.tap(R.id.cl_summary)
        assertEquals(s(R.string.app_security_password), dialog.text(R.id.tv_title))
        assertEquals(View.VISIBLE, field(R.id.confirm_input).visibility)
        // The errors show the order of the checks: an empty password fails first, then one with a
        // space, then abc1234 (abcd1234 passes). Only after a valid password does a mismatched
        // confirm put its error on the second field.
        assertEquals(listOf(s(R.string.app_security_password_empty), null), enter("", ""))
        assertEquals(listOf(s(R.string.app_security_password_invalid), null), enter("abc 1234", "abc 1234"))
        assertEquals(s(R.string.app_security_password_invalid), enter("abc1234", "abc1234")[0])
        assertEquals(s(R.string.app_security_password_different), enter("abcd1234", "abcd1235")[1])
        // None of the refused attempts marks the password as set.
        assertEquals(false, Analytics.get(false, "GeneralSPSet", "GeneralCategory"))

        enter("abcd1234", "abcd1234")
        assertNull(AppDialogs.currentDialog)
        assertEquals(true, Analytics.get(false, "GeneralSPSet", "GeneralCategory"))
        // The password reads back through the encrypted store. The raw file bytes, decoded as
        // ISO-8859-1 so that each byte maps to one character, do not contain it in plain text.
        assertEquals("abcd1234", DeviceUtils.readEncryptedString("SPData"))
        val raw = LCApplication.instance.getFileStreamPath("SPData").readBytes()
        assertFalse(String(raw, Charsets.ISO_8859_1).contains("abcd1234"))
        // With the password set, the gate lets the tap through to the records screen.
        settle(activity, 10)
        assertTrue(activity.shown() is WebProtectionRecordFragment)

        // afterwards the gate asks for it, and refuses a wrong one
        activity.onBackPressed()
        settle(activity, 10)
        activity.tap(R.id.cl_summary)
        // Once a password exists, the same tap opens the verify variant: a different title and a
        // hidden confirm field.
        assertEquals(s(R.string.app_security_password_verify), dialog.text(R.id.tv_title))
        assertEquals(View.GONE, field(R.id.confirm_input).visibility)
        // A longer password with the right prefix is refused as incorrect, and so is an empty one.
        assertEquals(s(R.string.app_security_password_incorrect), enter("abcd12345")[0])
        assertEquals(s(R.string.app_security_password_incorrect), enter("")[0])
        enter("abcd1234")
        settle(activity, 10)
        assertTrue(activity.shown() is WebProtectionRecordFragment)

        // Settings' password item: the old one first, then the new one twice
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        settle(activity, 10)
        (activity.shown() as SettingsFragment).findPreference<Preference>("p_security_password")!!.performClick()
        settle(activity, 2)
        // The Settings item first verifies the old password. After the right one, the same dialog
        // shows the confirm field for the new password.
        assertEquals(s(R.string.app_security_password_incorrect), enter("wrong123")[0])
        enter("abcd1234")
        assertEquals(View.VISIBLE, field(R.id.confirm_input).visibility)
        enter("efgh5678", "efgh5678")
        assertNull(AppDialogs.currentDialog)
        // The new password replaces the old one in the encrypted store.
        assertEquals("efgh5678", DeviceUtils.readEncryptedString("SPData"))
    }
}

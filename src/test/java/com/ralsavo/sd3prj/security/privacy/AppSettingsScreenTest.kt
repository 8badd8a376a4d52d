/*
 * Inflates the app settings preference screen without any activity, checks that its fixed rows
 * exist, then binds the account row to a hand-inflated row view. This shows that the summary and
 * button text set on the LionicPreference land in tv_summary and b_action, and that a click on the
 * button reaches the listener.
 */
package com.ralsavo.sd3prj.security.privacy

import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceViewHolder
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.view.LionicPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppSettingsScreenTest {
    @Test
    fun accountRowShowsItsTextsAndButton() {
        val context = RuntimeEnvironment.getApplication()
        val screen = PreferenceManager(context).inflateFromResource(context, R.xml.preference_app_settings, null)
        // assertNotNull takes the key as its message, so a missing row fails naming its key.
        for (key in listOf("p_security_password", "p_terms_of_use", "p_privacy_policy", "p_contact_us", "p_version")) {
            assertNotNull(key, screen.findPreference<Preference>(key))
        }
        val account = screen.findPreference<LionicPreference>("p_account")!!
        var clicked = false
        account.summaryText = "uid-1"
        account.buttonText = context.getString(R.string.app_account_logout)
        account.buttonClickListener = android.view.View.OnClickListener { clicked = true }

        // The row view comes from the preference's own layoutResource and is bound through a
        // test-only holder, with the values set above applied at bind time.
        val row = LayoutInflater.from(context).inflate(account.layoutResource, null)
        account.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row))
        assertEquals("uid-1", row.findViewById<TextView>(R.id.tv_summary).text.toString())
        val button = row.findViewById<Button>(R.id.b_action)
        assertEquals(context.getString(R.string.app_account_logout), button.text.toString())
        button.performClick()
        assertTrue(clicked)
    }
}

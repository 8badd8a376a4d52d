package com.ralsavo.sd3prj.security.webprotection

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.TwoStatePreference
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogs
import app.license.License
import app.ui.WebProtectionFragment
import app.ui.WebProtectionMainFragment
import app.ui.WebProtectionRecordFragment
import app.ui.WebProtectionWhiteListFragment
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import com.ralsavo.sd3prj.security.database.WebProtectionDao.WebProtectionRecord
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.service.LCVpnService
import com.ralsavo.sd3prj.security.service.LCVpnServiceTest
import com.ralsavo.sd3prj.security.smoke.freshStart
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.smoke.waitFor
import com.ralsavo.sd3prj.security.smsguard.SmsGuardJobTest
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService
import util.Analytics

// Web protection from the premium drawer: settings behind the password, the VPN switch, categories, records, whitelist
@RunWith(RobolectricTestRunner::class)
class WebProtectionJobTest {
    private lateinit var server: LocalServer
    private lateinit var controller: ActivityController<MainPremiumActivity>
    private val activity get() = controller.get()
    private val app get() = LCApplication.getInstance()
    private val db get() = app.database

    @Before
    fun start() {
        server = LocalServer.start()
        freshStart()
        License.save(3, 2, Long.MAX_VALUE)
        CredentialLionic.setInstance("id-token", "uid-1", 3600)
        controller = Robolectric.buildActivity(MainPremiumActivity::class.java).setup()
        settle(activity)
    }

    @After
    fun stop() {
        ShadowVpnService.reset()
        activity.finish()
        controller.pause().stop().destroy()
        server.stop()
        LCRoomDatabase.instance?.close()
        LCRoomDatabase.instance = null
    }

    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fl_content)

    private fun button(which: Int) = (AppDialogs.currentDialog as AlertDialog).getButton(which)

    // The settings screen, through the home's settings button and a new password
    private fun openSettings(main: WebProtectionMainFragment = WebProtectionMainFragment()): WebProtectionFragment {
        if (shown() !== main) activity.supportFragmentManager.beginTransaction().replace(R.id.fl_content, main).commitNow()
        settle(activity, 10)
        activity.findViewById<View>(R.id.b_settings).performClick()
        settle(activity, 5)
        val dialog = AppDialogs.currentDialog!!
        dialog.findViewById<EditText>(R.id.password_input).setText("abcd1234")
        dialog.findViewById<EditText>(R.id.confirm_input).setText("abcd1234")
        button(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(activity) { shown() is WebProtectionFragment }
        settle(activity, 10)
        return shown() as WebProtectionFragment
    }

    private fun pref(fragment: WebProtectionFragment, key: String) = fragment.findPreference<TwoStatePreference>(key)!!

    private fun stored(key: String) = Analytics.get(false, key, "SafeBrowsingCategory") as Boolean

    private fun records() = runBlocking(Dispatchers.IO) { db.webProtectionDao().getByTimeRange(0, Long.MAX_VALUE) }

    @Test
    fun vpnOnAfterConsentBlocksAnEnabledCategoryAndTheHomeCounts() {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.scrollToPosition(4)
        settle(activity, 5)
        list.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        settle(activity, 20)
        val settings = openSettings(shown() as WebProtectionMainFragment)
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        pref(settings, "SafeBrowsingWebProtectionEnable").performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.net.vpn.PREPARE", consent.intent.action)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        settle(activity, 5)
        val started = shadowOf(app).nextStartedService
        assertEquals(LCVpnService::class.java.name, started.component!!.className)
        assertEquals(LCVpnService.VpnCommand.START, started.getSerializableExtra("Command"))
        assertTrue(stored("SafeBrowsingWebProtectionEnable") && pref(settings, "SafeBrowsingWebProtectionEnable").isChecked)
        pref(settings, "SafeBrowsingWebProtectionCategoryVideo").performClick()
        assertTrue(stored("SafeBrowsingWebProtectionCategoryVideo"))

        // The VPN's DNS: malware.example.test is in 26000 (video streaming), news.example.test (social) is not enabled
        val forwarded = ArrayList<ByteArray>()
        val filter = LCVpnService.DnsFilter { forwarded.add(it); it }
        val blocked = runBlocking(Dispatchers.IO) { LCVpnServiceTest().packet("malware.example.test").let { filter.handle(it, it.size)!! } }
        assertEquals(3, blocked[28 + 3].toInt() and 0x0f) // NXDOMAIN
        runBlocking(Dispatchers.IO) { LCVpnServiceTest().packet("news.example.test").let { filter.handle(it, it.size)!! } }
        assertEquals(1, forwarded.size)
        assertEquals(listOf("malware.example.test" to 26000), records().map { it.url to it.category })

        activity.supportFragmentManager.popBackStack()
        settle(activity, 20)
        assertEquals("1", activity.findViewById<TextView>(R.id.tv_blocked_value).text.toString())
    }
}

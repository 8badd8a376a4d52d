package com.ralsavo.sd3prj.security.navigation

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogs
import app.dialog.DeviceUtils
import app.license.License
import app.ui.HomeFragment
import app.ui.MainFetActivity
import app.ui.MainFreeActivity
import app.ui.SettingsFragment
import app.ui.UrlFilterSettingsFragment
import com.ralsavo.sd3prj.premium.BuildConfig
import com.ralsavo.sd3prj.premium.R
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import util.Analytics

/** Each flavour's main screen: its drawer, menu, Back and Rate. */
@RunWith(RobolectricTestRunner::class)
class NavigationFlavorTest {
    private val main = when (BuildConfig.FLAVOR) {
        "free" -> MainFreeActivity::class.java
        "premium" -> MainPremiumActivity::class.java
        else -> MainFetActivity::class.java
    }
    private val drawer = BuildConfig.FLAVOR != "free"

    @Before
    fun start() {
        freshStart()
        License.clear()
    }

    @After
    fun stop() {
        License.clear()
        LCRoomDatabase.instance?.close()
        LCRoomDatabase.instance = null
    }

    private fun launch(): ActivityController<out AppCompatActivity> =
        Robolectric.buildActivity(main).setup().also { settle(it.get()) }

    private fun s(id: Int) = org.robolectric.RuntimeEnvironment.getApplication().getString(id)

    // Each drawer row as the adapter binds it: a section's title, a feature's status text
    private fun rows(controller: ActivityController<out AppCompatActivity>): List<String> {
        controller.pause().resume()
        settle(controller.get(), 10)
        val list = controller.get().findViewById<RecyclerView>(R.id.recycler_view)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            holder.itemView.findViewById<TextView>(R.id.tv_desc)?.text?.toString() ?: holder.itemView.findViewById<TextView>(R.id.tv_title).text.toString()
        }
    }

    private fun accessibility(on: Boolean) {
        val resolver = org.robolectric.RuntimeEnvironment.getApplication().contentResolver
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, if (on) 1 else 0)
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${BuildConfig.APPLICATION_ID}/com.ralsavo.sd3prj.security.service.UrlFilterAccessibilityService")
    }

    @Test
    fun drawerRowsShowEachFeaturesStatus() {
        val on = s(R.string.app_function_status_protecting)
        val enc = s(R.string.app_function_status_encrypt_decrypt)
        val set = s(R.string.app_function_status_set)
        val unset = s(R.string.app_function_status_unset)
        val buy = s(R.string.app_function_status_need_purchase)
        if (BuildConfig.FLAVOR == "premium") {
            val controller = launch()
            assertEquals(List(8) { s(R.string.app_function_status_not_logged_in) }, rows(controller))
            CredentialLionic.setInstance("id-token", "uid-1", 3600)
            License.save(1, 1, 0)
            assertEquals(listOf(on) + List(7) { buy }, rows(controller))
            License.save(3, 2, 0)
            assertEquals(listOf(on, on, enc, unset, unset, unset, on, on), rows(controller))
            // SMS guard counts as set with its setting and the accessibility service
            Analytics.put(true, "SafeBrowsingSmsGuardEnable", "SafeBrowsingCategory")
            accessibility(true)
            assertEquals(set, rows(controller)[5])
        } else if (BuildConfig.FLAVOR == "fet") {
            val controller = launch()
            val sec = s(R.string.app_function_section_security)
            val pro = s(R.string.app_function_section_protection)
            val contacts = s(R.string.app_function_status_backup_restore)
            assertEquals(listOf(sec, buy, buy, on, buy, pro, buy, buy), rows(controller))
            License.save(4, 3, Long.MAX_VALUE)
            assertEquals(listOf(sec, on, contacts, on, enc, pro, buy, buy), rows(controller))
            License.save(4, 4, Long.MAX_VALUE)
            assertEquals(listOf(sec, buy, buy, on, buy, pro, unset, unset), rows(controller))
            // the URL filter counts as set with the accessibility service
            accessibility(true)
            assertEquals(listOf(unset, set), rows(controller).takeLast(2))
        }
    }

    // The drawer slides while the screen is drawn (as StartTour draws it)
    private fun slide(activity: AppCompatActivity) = repeat(20) {
        val root = activity.window.decorView
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        settle(activity, 1)
    }

    @Test
    fun drawerOpensOnlyOnFirstRunAndRemembersTheChosenRow() {
        if (!drawer) return
        val first = launch().get()
        val layout = first.findViewById<DrawerLayout>(R.id.drawer_layout)
        slide(first)
        assertTrue(layout.isDrawerVisible(GravityCompat.START))
        assertEquals(true, Analytics.get(false, "SpfsLearnedDrawer", "SpfsCategory"))
        val row = if (BuildConfig.FLAVOR == "premium") 2 else 4
        first.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        slide(first)
        assertEquals(row, Analytics.get(-1, "SpfsLastPosition", "SpfsCategory"))
        assertFalse(layout.isDrawerVisible(GravityCompat.START))
        val second = launch().get()
        slide(second)
        assertFalse(second.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerVisible(GravityCompat.START))
    }

    @Test
    fun insideAFeatureTheDrawerIconIsBack() {
        if (!drawer) return
        val controller = launch()
        val activity = controller.get()
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START, false)
        val toggle: ActionBarDrawerToggle
        if (activity is MainPremiumActivity) {
            toggle = activity.drawerToggle
            shadowOf(activity).clickMenuItem(R.id.action_settings)
            settle(activity, 10)
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fl_content) is SettingsFragment)
        } else {
            toggle = (activity as MainFetActivity).drawerToggle
            // the URL filter row, its button (the password, the accessibility service), its settings
            DeviceUtils.writeEncryptedString("SPData", "abcd1234")
            Analytics.put(true, "GeneralSPSet", "GeneralCategory")
            accessibility(true)
            activity.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(7)!!.itemView.performClick()
            settle(activity, 10)
            activity.findViewById<android.view.View>(R.id.button).performClick()
            settle(activity, 2)
            val password = AppDialogs.currentDialog as AlertDialog
            password.findViewById<android.widget.EditText>(R.id.password_input)!!.setText("abcd1234")
            password.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            settle(activity, 10)
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fl_content) is UrlFilterSettingsFragment)
        }
        assertFalse(toggle.isDrawerIndicatorEnabled)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        settle(activity, 10)
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertTrue(toggle.isDrawerIndicatorEnabled)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fl_content) is HomeFragment)
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        val activity = launch().get()
        activity.findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(GravityCompat.START, false)
        activity.onBackPressed()
        assertEquals(s(R.string.app_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        Thread.sleep(2300)
        settle(activity, 2)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rateOpensTheStoreOrItsWebPage() {
        val activity = launch().get()
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        assertEquals("market://details?id=" + activity.packageName, shadowOf(activity).nextStartedActivity.dataString)
        // with no store app, the web page
        shadowOf(activity.application).checkActivities(true)
        val web = "https://play.google.com/store/apps/details?id=" + activity.packageName
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun menuOfEachFlavour() {
        val activity = launch().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fl_content) is HomeFragment)
        val menu = shadowOf(activity).optionsMenu
        val items = (0 until menu.size()).map { menu.getItem(it).itemId }
        assertEquals(when (BuildConfig.FLAVOR) {
            "free" -> listOf(R.id.action_rate, R.id.action_about)
            "premium" -> listOf(R.id.action_license, R.id.action_settings, R.id.action_rate)
            else -> listOf(R.id.action_license, R.id.action_password, R.id.action_rate, R.id.action_about)
        }, items)
    }
}

/*
 * Runs the main screen of whichever flavour was built and checks the drawer rows' status texts,
 * the drawer on first run, the back arrow inside a feature, recreation, double Back to exit, and
 * the menu with its Rate item. The free flavour has no drawer, so tests that need a drawer return
 * at once there. rows refreshes the status and binds every adapter item to read its text.
 * accessibility marks the URL filter service as enabled in secure settings. drawerShown draws the
 * window repeatedly so the drawer can slide before it is checked.
 */
package com.ralsavo.sd3prj.security.navigation

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.dialog.DeviceUtils
import app.license.License
import app.ui.*
import com.ralsavo.sd3prj.premium.BuildConfig
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Test
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import util.Analytics

/** Each flavour's main screen: its drawer, menu, Back and Rate. */
@RunWith(RobolectricTestRunner::class)
class NavigationFlavorTest {
    /**
     * Any flavour other than free and premium uses MainFetActivity.
     */
    private val main = when (BuildConfig.FLAVOR) {
        "free" -> MainFreeActivity::class.java
        "premium" -> MainPremiumActivity::class.java
        else -> MainFetActivity::class.java
    }
    /**
     * False only for free, whose main screen has no drawer_layout.
     */
    private val drawer = BuildConfig.FLAVOR != "free"

    @After
    fun end() = stop()

    /**
     * Reads from the application rather than an activity, so it works before and after any
     * activity starts.
     */
    private fun s(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    // Each drawer row as the adapter binds it after a refresh: a section's title, a feature's status text
    private fun rows(activity: AppCompatActivity): List<String> {
        // Only MainFetActivity and MainPremiumActivity have refreshStatus. rows is called only
        // from a test that returns early on free, so the cast in the else branch holds.
        activity.lifecycleScope.launch { if (activity is MainFetActivity) activity.refreshStatus() else (activity as MainPremiumActivity).refreshStatus() }
        settle(activity, 10)
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // The adapter's own holder type is not named here; the cast widens it so that
        // createViewHolder and bindViewHolder can be called.
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each position is bound into a fresh holder instead of being read from the list's
        // children, so rows off screen count too. A row with tv_desc gives its status text; a
        // section header gives its tv_title.
        return (0 until adapter.itemCount).map { i ->
            val row = adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
            (row.findViewById<TextView>(R.id.tv_desc) ?: row.findViewById<TextView>(R.id.tv_title)).text.toString()
        }
    }

    private fun accessibility() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // Both the enabled flag and the service list are needed before the URL filter and SMS
        // guard rows read as set.
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${BuildConfig.APPLICATION_ID}/com.ralsavo.sd3prj.security.service.UrlFilterAccessibilityService")
    }

    // The drawer slides while the screen is drawn (as StartTour draws it)
    private fun drawerShown(activity: AppCompatActivity): Boolean {
        // Twenty rounds of drawing and settling let the slide advance frame by frame.
        // isDrawerVisible is true while any part of the drawer shows, not only when it is fully
        // open.
        repeat(20) {
            val root = activity.window.decorView
            root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
            settle(activity, 1)
        }
        return activity.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerVisible(GravityCompat.START)
    }

    @Test
    fun drawerRowsShowEachFeaturesStatus() {
        if (!drawer) return
        val activity = start(main)
        val (on, enc, set, unset, buy) = listOf(R.string.app_function_status_protecting, R.string.app_function_status_encrypt_decrypt,
            R.string.app_function_status_set, R.string.app_function_status_unset, R.string.app_function_status_need_purchase).map { s(it) }
        // Premium has eight rows. All show not logged in while signed out. A type 1, status 1
        // licence leaves only the first row protecting and the rest needing purchase; type 3,
        // status 2 gives each row its real state.
        if (BuildConfig.FLAVOR == "premium") {
            assertEquals(List(8) { s(R.string.app_function_status_not_logged_in) }, rows(activity))
            CredentialLionic.setInstance("id-token", "uid-1", 3600)
            License.save(1, 1, 0)
            assertEquals(listOf(on) + List(7) { buy }, rows(activity))
            License.save(3, 2, 0)
            assertEquals(listOf(on, on, enc, unset, unset, unset, on, on), rows(activity))
            // SMS guard counts as set with its setting and the accessibility service
            Analytics.put(true, "SafeBrowsingSmsGuardEnable", "SafeBrowsingCategory")
            accessibility()
            assertEquals(set, rows(activity)[5])
        } else {
            // Other flavour: rows 0 and 5 are the security and protection section titles, with
            // four features under the first and two under the second.
            val (sec, pro, contacts) = listOf(R.string.app_function_section_security, R.string.app_function_section_protection,
                R.string.app_function_status_backup_restore).map { s(it) }
            // no licence: every part unpaid
            assertEquals(listOf(sec, buy, buy, buy, buy, pro, buy, buy), rows(activity))
            // With status 3, all four security rows show a state and both protection rows need
            // purchase. With status 4, the protection rows read unset and only the third security
            // row keeps protecting.
            License.save(4, 3, Long.MAX_VALUE)
            assertEquals(listOf(sec, on, contacts, on, enc, pro, buy, buy), rows(activity))
            License.save(4, 4, Long.MAX_VALUE)
            assertEquals(listOf(sec, buy, buy, on, buy, pro, unset, unset), rows(activity))
            // the URL filter counts as set with the accessibility service
            accessibility()
            assertEquals(listOf(unset, set), rows(activity).takeLast(2))
        }
    }

    @Test
    fun drawerOpensOnlyOnFirstRunAndRemembersTheChosenRow() {
        if (!drawer) return
        // The first start opens the drawer by itself and records it as learned. Choosing a row
        // closes the drawer and stores the row's position, and a second start leaves the drawer
        // shut.
        val first = start(main)
        assertTrue(drawerShown(first))
        assertEquals(true, Analytics.get(false, "SpfsLearnedDrawer", "SpfsCategory"))
        val row = if (BuildConfig.FLAVOR == "premium") 2 else 4
        first.row(row)
        assertFalse(drawerShown(first))
        assertEquals(row, Analytics.get(-1, "SpfsLastPosition", "SpfsCategory"))
        assertFalse(drawerShown(start(main)))
    }

    @Test
    fun insideAFeatureTheDrawerIconIsBack() {
        if (!drawer) return
        val activity = start(main)
        // The drawer is closed without animation, so the test starts from the plain feature
        // screen.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START, false)
        // The toggle is taken before navigating, so its indicator can be compared before and after
        // Back.
        val toggle = if (activity is MainPremiumActivity) activity.drawerToggle else (activity as MainFetActivity).drawerToggle
        if (activity is MainFetActivity) activity.row(7)
        val feature = activity.shown()
        // Premium reaches a nested screen through the Settings menu item; the other flavour
        // reaches one through the button on row 7.
        if (activity is MainPremiumActivity) {
            shadowOf(activity).clickMenuItem(R.id.action_settings)
            settle(activity, 10)
            assertTrue(activity.shown() is SettingsFragment)
        } else {
            // the URL filter's button: the licence, the password, the accessibility service, then its settings
            License.save(4, 2, Long.MAX_VALUE)
            DeviceUtils.writeEncryptedString("SPData", "abcd1234")
            Analytics.put(true, "GeneralSPSet", "GeneralCategory")
            accessibility()
            activity.tap(R.id.button)
            dialog.findViewById<EditText>(R.id.password_input)!!.setText("abcd1234")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            settle(activity, 10)
            assertTrue(activity.shown() is UrlFilterSettingsFragment)
        }
        // Inside the nested screen the toggle shows the back arrow instead of the drawer icon.
        assertFalse(toggle.isDrawerIndicatorEnabled)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        settle(activity, 10)
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertTrue(toggle.isDrawerIndicatorEnabled)
        assertSame(feature, activity.shown())
    }

    @Test
    fun recreatedTheScreenShownStaysAlone() {
        // a drawer row's screen (free: the home screen)
        val row = if (BuildConfig.FLAVOR == "premium") 2 else 4
        // Free starts on its home screen; the drawer flavours first choose a row so that its
        // screen is the one shown.
        val screen = start(main).also { if (drawer) it.row(row) }.shown()!!.javaClass
        val again = recreate().also { settle(it) }
        // After recreation exactly that one fragment class may be present; a second copy added on
        // restore would fail this comparison.
        assertEquals(listOf(screen), again.supportFragmentManager.fragments.map { it.javaClass })
        // its row is the one selected: tapping it keeps the screen
        if (drawer) again.shown().let { again.row(row); assertSame(it, again.shown()) }
    }

    @Test
    fun backTwiceWithinTwoSecondsLeaves() {
        val activity = start(main)
        // The ?. covers the free layout, which has no drawer_layout.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(GravityCompat.START, false)
        // The first Back only shows the exit toast.
        activity.onBackPressed()
        assertEquals(s(R.string.app_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // Sleeping past the two-second window makes the next Back a first press again, so only the
        // third press finishes the activity.
        Thread.sleep(2300)
        settle(activity, 2)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rateOpensTheStoreOrItsWebPageAndMenusByFlavour() {
        val activity = start(main)
        assertTrue(activity.shown() is HomeFragment)
        val menu = shadowOf(activity).optionsMenu
        assertEquals(when (BuildConfig.FLAVOR) {
            "free" -> listOf(R.id.action_rate, R.id.action_about)
            "premium" -> listOf(R.id.action_license, R.id.action_settings, R.id.action_rate)
            else -> listOf(R.id.action_license, R.id.action_password, R.id.action_rate, R.id.action_about)
        }, (0 until menu.size()).map { menu.getItem(it).itemId })
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        // Rate first targets the store app's market: URI for this package.
        assertEquals("market://details?id=" + activity.packageName, shadowOf(activity).nextStartedActivity.dataString)
        // with no store app, the web page
        shadowOf(activity.application).checkActivities(true)
        val web = "https://play.google.com/store/apps/details?id=" + activity.packageName
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser)
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
    }
}

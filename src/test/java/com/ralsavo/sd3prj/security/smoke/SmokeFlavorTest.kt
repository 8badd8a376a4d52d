package com.ralsavo.sd3prj.security.smoke

import android.animation.ValueAnimator
import android.app.Activity
import android.widget.TextView
import antivirus.database.AvScanDBHelper
import antivirus.database.AvScanEngine
import app.dialog.AppDialogs
import com.ralsavo.sd3prj.security.billing.BillingClientLifecycle
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.ui.HomeFragment
import app.ui.MainFetActivity
import app.ui.MainFreeActivity
import com.ralsavo.sd3prj.premium.BuildConfig
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.credential.CredentialFET
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.credential.CredentialSCS
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.view.FirstActivity
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import av.scan.ScanCache
import java.util.Collections
import util.Analytics
import java.util.concurrent.TimeUnit

/** Each flavour's launcher and main screen open, and so does the screen behind every drawer row. */
@RunWith(RobolectricTestRunner::class)
class SmokeFlavorTest {
    private lateinit var server: LocalServer
    private val crashes = Collections.synchronizedList(ArrayList<Throwable>())

    @Before
    fun start() {
        server = LocalServer.start()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        freshStart()
    }

    @After
    fun stop() {
        server.stop()
        LCRoomDatabase.instance?.close()
        LCRoomDatabase.instance = null
    }

    @Test
    fun launcherAgreeStoresConsentAndGoesOn() {
        val activity = Robolectric.buildActivity(FirstActivity::class.java).setup().get()
        waitFor(activity) { activity.binding!!.tvAgree.isShown }
        assertEquals(false, Analytics.get(false, "SpfsPrivacyPolicy", "SpfsCategory"))
        activity.binding!!.tvAgree.performClick()
        // the start runs to its last step: signatures loaded, then the notification access question
        waitFor(activity) { AppDialogs.currentDialog?.isShowing == true }
        assertEquals(true, Analytics.get(false, "SpfsPrivacyPolicy", "SpfsCategory"))
        assertNotEquals("0000000000", Analytics.get("0000000000", "AntivirusScanSigPreVersion", "AntivirusCategory"))
        val message = AppDialogs.currentDialog!!.findViewById<TextView>(android.R.id.message).text
        assertEquals(activity.getString(R.string.app_issue_permission), message.toString())
        assertEquals(listOf<Throwable>(), crashes)
    }

    @Test
    fun mainScreenAndEveryDrawerRow() {
        val main = when (BuildConfig.FLAVOR) {
            "free" -> MainFreeActivity::class.java
            "premium" -> MainPremiumActivity::class.java
            else -> MainFetActivity::class.java
        }
        val activity = Robolectric.buildActivity(main).setup().get()
        settle(activity)
        assertTrue(shown(activity) is HomeFragment)
        val rows = if (BuildConfig.FLAVOR == "free") emptyList() else
            MainPremiumActivity.fragments.map { it.javaClass }.takeIf { BuildConfig.FLAVOR == "premium" }
                ?: listOf(null, HomeFragment::class.java, app.ui.ContactsMainFragment::class.java,
                    app.ui.PermissionFragment::class.java, app.ui.FileEncryptionFragment::class.java, null,
                    app.ui.AppLockMainFragment::class.java, app.ui.UrlFilterFragment::class.java)
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // from the last row back, so each row's screen replaces another
        for (i in rows.indices.reversed()) {
            val screen = rows[i] ?: continue
            list.scrollToPosition(i)
            settle(activity, 5)
            list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
            settle(activity, 20)
            assertEquals(screen, shown(activity)?.javaClass)
        }
        assertEquals(listOf<Throwable>(), crashes)
    }

    private fun shown(activity: AppCompatActivity) = activity.supportFragmentManager.findFragmentById(R.id.fl_content)
}

// What outlives a test's application goes; a spinning progress bar animates forever, and the looper
// would never be idle: at scale 0 it stands still
internal fun freshStart() {
    // Each drawer row's screen is one instance for the whole process: it leaves the activity an earlier test left
    val fet = MainFetActivity::class.java.getDeclaredField("FRAGMENTS").apply { isAccessible = true }.get(null) as Array<*>
    for (screen in (MainPremiumActivity.fragments.toList() + fet).filterIsInstance<Fragment>().filter { it.isAdded }) {
        screen.parentFragmentManager.beginTransaction().remove(screen).commitNowAllowingStateLoss()
    }
    for (c in listOf(AvScanEngine::class.java, AvScanDBHelper::class.java, av.scan.AvScanEngine::class.java,
            CredentialSCS::class.java, CredentialLionic::class.java, CredentialFET::class.java)) {
        c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    ScanCache.instance = null
    // and an earlier test's billing connection: its purchases would sync the licence with the refusing server
    BillingClientLifecycle::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    AppDialogs.currentDialog = null
    ValueAnimator::class.java.getMethod("setDurationScale", Float::class.java).invoke(null, 0f)
}

internal fun waitFor(activity: Activity, condition: () -> Boolean) {
    for (i in 0 until 500) {
        if (condition()) return
        settle(activity, 1)
    }
    throw AssertionError("waited in vain on ${activity.javaClass.simpleName}")
}

// Runs the main looper, its clock [steps] times 20 ms on, while the app's background work goes on
internal fun settle(activity: Activity, steps: Int = 40) {
    for (i in 0 until steps) {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        Thread.sleep(10)
    }
}

// Shows [screen] in the activity's content and leaves it at once for another screen on the back stack (its view
// goes, the fragment stays), as a drawer or menu step does while the screen still loads; gives what crashed meanwhile
internal fun leaveWhileLoading(activity: AppCompatActivity, screen: Fragment): List<Throwable> {
    val crashes = Collections.synchronizedList(ArrayList<Throwable>())
    val before = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
    try {
        val manager = activity.supportFragmentManager
        manager.beginTransaction().replace(R.id.fl_content, screen).commitNow()
        manager.beginTransaction().replace(R.id.fl_content, Fragment()).addToBackStack(null).commit()
        manager.executePendingTransactions()
        settle(activity, 20)
    } finally {
        Thread.setDefaultUncaughtExceptionHandler(before)
    }
    return crashes
}

package com.ralsavo.sd3prj.security.privacy

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogs
import app.license.License
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.smoke.freshStart
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The premium main screen, signed in with a premium licence, the cloud on this machine. */
abstract class PrivacyScreens {
    private lateinit var server: LocalServer
    private var controller: ActivityController<MainPremiumActivity>? = null

    @Before
    fun startServer() {
        server = LocalServer.start()
        freshStart() // what outlives a test's application goes
    }

    @After
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    // Drawer row [position]'s screen, a fresh instance of it (the drawer keeps one per row for good)
    fun openDrawerRow(position: Int): MainPremiumActivity {
        CredentialLionic.setInstance("id-token", "uid", 3600)
        License.save(2, 2, System.currentTimeMillis() + 86_400_000L)
        MainPremiumActivity.fragments[position] = MainPremiumActivity.fragments[position].javaClass.newInstance()
        val activity = Robolectric.buildActivity(MainPremiumActivity::class.java).also { controller = it }.setup().get()
        val drawer = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { drawer.scrollToPosition(position); drawer.findViewHolderForAdapterPosition(position) != null }
        drawer.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitUntil { MainPremiumActivity.fragments[position].isResumed }
        return activity
    }

    // Presses the shown dialog's view [id]
    fun pressInDialog(id: Int) = AppDialogs.currentDialog!!.findViewById<android.view.View>(id).performClick()
}

internal fun MainPremiumActivity.shown(): Fragment =
    supportFragmentManager.findFragmentById(R.id.fl_content)!!

// Runs the main looper, its clock on, until the condition holds; work on IO runs on its own threads
internal fun waitUntil(seconds: Int = 30, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        assertTrue("waited in vain", System.currentTimeMillis() < end)
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
}

package com.ralsavo.sd3prj.security.smoke

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.Settings
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.dialog.AppDialogs
import app.ui.MainFetActivity
import app.ui.MainFreeActivity
import com.ralsavo.sd3prj.premium.BuildConfig
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.service.LCNotificationListenerService
import com.ralsavo.sd3prj.security.view.FirstActivity
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import com.ralsavo.sd3prj.security.view.WebViewActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the launcher under Robolectric with the local server, "agree", the flavour's
 * sign-in where it asks for one, then its main screen; a PNG of each screen under target/screens/.
 * Not in the normal suite (its name ends in neither Test nor Tests): `mvn test -Dtest=StartTour`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
class StartTour {
    private val screens = File("target/screens").apply { mkdirs() }
    private var shot = 0

    @Test
    fun start() {
        val server = LocalServer.start()
        try {
            tour()
        } finally {
            server.stop()
        }
    }

    private fun tour() {
        freshStart()
        val first = Robolectric.buildActivity(FirstActivity::class.java).setup().get()
        waitFor(first) { first.binding!!.tvAgree.isShown }
        shoot(first, "launcher")
        first.binding!!.tvAgree.performClick()
        shoot(first, "loading")
        // without notification access the launcher asks for it and opens its settings
        waitFor(first) { AppDialogs.currentDialog?.isShowing == true }
        shoot(first, "notification-access", AppDialogs.currentDialog)
        (AppDialogs.currentDialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(first, 5)
        val settings = shadowOf(first).nextStartedActivityForResult
        shadowOf(first).nextStartedActivity
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.intent.action)
        val listener = "${first.packageName}/${LCNotificationListenerService::class.java.name}"
        Settings.Secure.putString(first.contentResolver, "enabled_notification_listeners", listener)
        shadowOf(first).receiveResult(settings.intent, Activity.RESULT_OK, null)

        var next = waitForStart(first)
        if (next.component!!.className == WebViewActivity::class.java.name) next = signIn(next)
        val main = when (BuildConfig.FLAVOR) {
            "free" -> MainFreeActivity::class.java
            "premium" -> MainPremiumActivity::class.java
            else -> MainFetActivity::class.java
        }
        assertEquals(main.name, next.component!!.className)
        val home = Robolectric.buildActivity(main, next).setup().get()
        settle(home, 60)
        if (BuildConfig.FLAVOR != "free") {
            // the first run opens the drawer once
            shoot(home, "drawer")
            home.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START, false)
            settle(home, 60)
        }
        shoot(home, "main")
    }

    // The sign-in page under Robolectric loads nothing: its client gets the redirect the local
    // server's authorize endpoint answers, as a browser would follow it
    private fun signIn(intent: Intent): Intent {
        val web = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val view = web.findViewById<WebView>(R.id.web_view)
        val page = shadowOf(view).lastLoadedUrl
        shoot(web, "sign-in")
        val connection = URL(page).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val redirect = connection.getHeaderField("Location")
        connection.disconnect()
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, redirect))
        return waitForStart(web)
    }

    private fun waitForStart(activity: Activity): Intent {
        var started: Intent? = null
        waitFor(activity) { started = shadowOf(activity).nextStartedActivity; started != null }
        return started!!
    }

    // The activity's window, and the dialog over it dimmed, as a PNG
    private fun shoot(activity: Activity, name: String, dialog: Dialog? = null) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // views that move by scrolling (the drawer and its scrim) settle in the first draw
        root.draw(canvas)
        root.draw(canvas)
        dialog?.window?.decorView?.let {
            canvas.drawColor(Color.argb(0x99, 0, 0, 0))
            canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
            it.draw(canvas)
        }
        val file = File(screens, "${BuildConfig.FLAVOR}-${++shot}-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }
}

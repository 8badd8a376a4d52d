package com.ralsavo.sd3prj.security.navigation

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.dialog.AppDialogs
import app.license.License
import app.ui.MainFetActivity
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.smoke.freshStart
import com.ralsavo.sd3prj.security.smoke.settle
import com.ralsavo.sd3prj.security.view.MainPremiumActivity
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

// What this package's tests share: a start without licence, the screens, rows, buttons and dialogs they touch

// Each row's screen is one instance for the whole process (the main activities' fragments): it can only
// join a test's activity once the activities before are gone, as they go in the app
private val started = ArrayList<ActivityController<*>>()

internal fun <T : Activity> start(main: Class<T>, before: () -> Unit = {}): T {
    freshStart()
    License.clear()
    before()
    return Robolectric.buildActivity(main).setup().also { started.add(it) }.get().also { settle(it) }
}

internal fun stop(server: LocalServer? = null) {
    started.forEach { it.pause().stop().destroy() }
    started.clear()
    server?.stop()
    License.clear()
    LCRoomDatabase.instance?.close()
    LCRoomDatabase.instance = null
}

// The activity started last, recreated as after a rotation
internal fun recreate() = started.last().recreate().get() as AppCompatActivity

internal val dialog get() = AppDialogs.currentDialog as AlertDialog

internal fun Dialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

internal fun AppCompatActivity.shown() = supportFragmentManager.findFragmentById(R.id.fl_content)

// Taps drawer row [i], or the view [id] of the screen shown
internal fun Activity.row(i: Int) {
    val list = findViewById<RecyclerView>(R.id.recycler_view)
    list.scrollToPosition(i)
    settle(this, 5)
    list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    settle(this, 10)
}

internal fun Activity.tap(id: Int) {
    findViewById<View>(id).performClick()
    settle(this, 2)
}

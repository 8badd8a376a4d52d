/*
 * Checks the permission detector against a package manager filled by install(). A scan from the
 * main permission screen fills four group counts and the progress ring. A non-empty group opens a
 * detail list ordered by how many groups each app is in, and tapping an app opens its system
 * details page. The class uses PrivacyScreens for the signed-in activity and waitUntil to run the
 * main looper while loading ends. The second test checks that a detail screen left mid-load
 * reports no throwables and loads again when shown.
 */
package com.ralsavo.sd3prj.security.privacy

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.PermissionDetailFragment
import app.ui.PermissionFragment
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.smoke.leaveWhileLoading
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PermissionDetectorJobTest : PrivacyScreens() {
    private val icons = HashMap<String, ColorDrawable>()

    /**
     * Every requested permission is marked granted, or none is. The label is the package name's
     * last segment, so com.example.chat shows as chat.
     */
    private fun install(name: String, flags: Int, launcher: Boolean, vararg permissions: String, granted: Boolean = true) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = name
            requestedPermissions = arrayOf(*permissions)
            requestedPermissionsFlags = IntArray(permissions.size) { if (granted) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0 }
            applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags; nonLocalizedLabel = name.substringAfterLast('.') }
        })
        // Each package gets its own ColorDrawable, coloured by the map's size when it is made, so
        // assertSame can tell which app's icon a row shows.
        pm.setApplicationIcon(name, icons.getOrPut(name) { ColorDrawable(icons.size) })
        if (!launcher) return
        // two launcher entries: the app still counts once
        for (activity in listOf("Main", "Second")) {
            val main = ComponentName(name, "$name.$activity")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @Test
    fun groupCountsListsAndAppDetails() {
        // Only maps and chat should count. Between them they give two location apps and one
        // contacts app, and both count in the second group as well. Everything installed below
        // adds nothing, so the message group stays at 0.
        install("com.example.maps", 0, true, "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA")
        install("com.example.chat", 0, true, "android.permission.ACCESS_COARSE_LOCATION", "android.permission.RECORD_AUDIO",
            "android.permission.READ_CONTACTS", "android.permission.INTERNET")
        // left out: a system app, an app without a launcher entry, permissions asked for but not granted
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM, true, "android.permission.READ_SMS")
        install("com.example.service", 0, false, "android.permission.READ_SMS")
        install("com.example.asking", 0, true, "android.permission.SEND_SMS", granted = false)
        // and this maker's own apps
        install("com.ralsavo.sd3prj.fet", 0, true, "android.permission.READ_SMS")

        val activity = openDrawerRow(1)
        val main = (activity.shown() as PermissionFragment).requireView()
        main.findViewById<View>(R.id.cl_detect).performClick()
        val ring = main.findViewById<CircularProgressBar>(R.id.circularProgressBar)
        // The scan has finished once the status shows the reanalysis text, and the ring must then
        // be at 100.
        waitUntil { main.findViewById<TextView>(R.id.tv_status).text == activity.getString(R.string.general_reanalysis) }
        assertEquals(100f, ring.progress)
        val counts = listOf(R.id.tv_location_count, R.id.tv_account_count, R.id.tv_message_count, R.id.tv_contacts_count)
        assertEquals(listOf("2", "2", "0", "1"), counts.map { main.findViewById<TextView>(it).text.toString() })

        // an empty group opens nothing
        main.findViewById<View>(R.id.cl_message).performClick()
        // Pending main-thread work has run, so PermissionFragment still being shown means the
        // empty group's click opened nothing.
        ShadowLooper.idleMainLooper()
        assertTrue(activity.shown() is PermissionFragment)
        main.findViewById<View>(R.id.cl_location).performClick()
        waitUntil { activity.shown() is PermissionDetailFragment }
        val list = activity.shown().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Waiting for the second holder also shows that the list has at least two rows.
        waitUntil { list.findViewHolderForAdapterPosition(1) != null }
        // most groups first: chat is in three, maps in two
        val chat = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("chat", chat.findViewById<TextView>(R.id.tv_title).text)
        assertSame(icons["com.example.chat"], chat.findViewById<ImageView>(R.id.iv_icon).drawable)
        assertEquals(activity.getString(R.string.privacymanager_permissiondetector_risk) + " " +
            activity.getString(R.string.privacymanager_permissiondetector_risk_medium), chat.findViewById<TextView>(R.id.tv_severity).text)
        // The group icons are fully opaque for groups the app is in and at 0.4 otherwise; chat
        // asks for no message permission.
        assertEquals(listOf(1f, 1f, .4f, 1f), listOf(R.id.iv_location, R.id.iv_account, R.id.iv_message, R.id.iv_contacts)
            .map { chat.findViewById<View>(it).alpha })
        assertEquals("maps", list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tv_title).text)
        assertEquals(2, list.adapter!!.itemCount)

        // The system details screen starts with a package: URI for the tapped app.
        chat.performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals(Uri.parse("package:com.example.chat"), details.data)
    }

    @Test
    fun detailLeftWhileLoading() {
        install("com.example.maps", 0, true, "android.permission.ACCESS_FINE_LOCATION")
        val activity = openDrawerRow(1)
        // The detail fragment is built directly, with group 0 holding maps and the other three
        // groups empty.
        val groups = hashMapOf(0 to arrayListOf("com.example.maps"), 1 to arrayListOf(), 2 to arrayListOf(), 3 to arrayListOf<String>())
        val detail = PermissionDetailFragment(0, groups)
        assertEquals(listOf<Throwable>(), leaveWhileLoading(activity, detail))
        // back on it, its load runs again
        activity.supportFragmentManager.popBackStackImmediate()
        waitUntil { detail.contentAdapter.itemCount == 1 }
    }
}

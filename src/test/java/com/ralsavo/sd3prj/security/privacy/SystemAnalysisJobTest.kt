/*
 * Drives the system analysis screen end to end. It sets five device conditions (screen lock, build
 * tags, developer options, device admin and an allowed installer) and runs the analysis through
 * its button. It then reads each row's status text and, for rows that take taps, the settings
 * action the fix dialog starts. All conditions are then flipped and the same view is analysed
 * again, so each row is seen both passing and failing.
 */
package com.ralsavo.sd3prj.security.privacy

import android.Manifest
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.ralsavo.sd3prj.premium.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SystemAnalysisJobTest : PrivacyScreens() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Same order as texts below: fixes walks this list and statuses walks that one, so both
     * results line up row for row with the expected lists.
     */
    private val rows = listOf(R.id.cl_screen, R.id.cl_root, R.id.cl_developer, R.id.cl_administrator, R.id.cl_unknown)
    private val texts = listOf(R.id.tv_screen_status, R.id.tv_root_status, R.id.tv_developer_status,
        R.id.tv_administrator_status, R.id.tv_unknown_status)

    @Test
    fun failedRowsOpenTheirFixPassedRowsStayStill() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.installer"
            requestedPermissions = arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES)
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.installer"; uid = 10234 }
        })
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // no screen lock, test keys, an installer the user allowed; developer options off, no admin
        ShadowBuild.setTags("release-keys,test-keys")
        appOps.setMode("android:request_install_packages", 10234, "com.example.installer", AppOpsManager.MODE_ALLOWED)
        val activity = openDrawerRow(6)
        val view = activity.shown().requireView()
        analyse(view)
        // The passing rows here are the ones left at the platform defaults.
        assertEquals(listOf(R.string.privacymanager_systemanalysis_item_screen_status_fail,
            R.string.privacymanager_systemanalysis_item_root_status_fail, R.string.privacymanager_systemanalysis_item_developer_status_pass,
            R.string.privacymanager_systemanalysis_item_administrator_status_pass,
            R.string.privacymanager_systemanalysis_item_unknown_status_fail).map { app.getString(it) }, statuses(view))
        // Passed rows are not clickable, so fixes gives null for them; each failed row gives the
        // settings action its fix dialog opens.
        assertEquals(listOf(Settings.ACTION_SECURITY_SETTINGS, Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, null, null,
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), fixes(activity, view))

        // then each the other way round
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        ShadowBuild.setTags("release-keys")
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ComponentName("com.example.mdm", "com.example.mdm.Admin"))
        // MODE_DEFAULT puts the installer back to not allowed, so the unknown-sources row now
        // passes.
        appOps.setMode("android:request_install_packages", 10234, "com.example.installer", AppOpsManager.MODE_DEFAULT)
        analyse(view)
        assertEquals(listOf(app.getString(R.string.privacymanager_systemanalysis_item_screen_status_pass),
            app.getString(R.string.privacymanager_systemanalysis_item_root_status_pass),
            app.getString(R.string.privacymanager_systemanalysis_item_developer_status_fail),
            app.resources.getQuantityString(R.plurals.privacymanager_systemanalysis_item_administrator_status_fail, 1, 1),
            app.getString(R.string.privacymanager_systemanalysis_item_unknown_status_pass)), statuses(view))
        // the device admin apps are listed under the security settings
        assertEquals(listOf(null, null, Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, Settings.ACTION_SECURITY_SETTINGS, null),
            fixes(activity, view))
    }

    /**
     * Waits for the status to leave the done text and then to return to it. Without the first
     * wait, the second run would return at once, because the text still reads done from the run
     * before.
     */
    private fun analyse(view: View) {
        val status = view.findViewById<TextView>(R.id.tv_status)
        val done = app.getString(R.string.general_reanalysis)
        view.findViewById<View>(R.id.cl_analysis).performClick()
        waitUntil { status.text != done }
        waitUntil { status.text == done }
    }

    private fun statuses(view: View) = texts.map { view.findViewById<TextView>(it).text.toString() }

    // The settings screen each row's fix dialog opens; null for a row that takes no taps
    private fun fixes(activity: android.app.Activity, view: View) = rows.map { id ->
        val row = view.findViewById<View>(id)
        // Rows that take no taps are skipped before clicking, so no dialog or started activity is
        // looked for.
        if (!row.isClickable) return@map null
        row.performClick()
        // Runs the click's main-looper work so that the fix dialog is up before its button is
        // pressed.
        ShadowLooper.idleMainLooper()
        pressInDialog(R.id.b_fix)
        // nextStartedActivity takes the intent off Robolectric's queue, so each row reads its own
        // start and not an earlier row's.
        shadowOf(activity).nextStartedActivity.action
    }
}

/*
 * Runs WebProtectionAppsJob against packages installed through the shadow package manager and
 * reads the comma-separated list it stores under SafeBrowsingWebProtectionSystemApp. Three
 * packages are installed: one with FLAG_SYSTEM, one with only FLAG_UPDATED_SYSTEM_APP and one user
 * app. The stored list must be exactly the app itself, the system app and two helper packages, in
 * that order.
 */
package com.ralsavo.sd3prj.security.webprotection

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import app.ui.WebProtectionAppsJob
import com.ralsavo.sd3prj.security.LCApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.Analytics

// The apps kept outside the VPN: the app itself, system apps less the listed ones, and their helpers
@RunWith(RobolectricTestRunner::class)
class WebProtectionAppsJobTest {
    /**
     * Both the PackageInfo and its ApplicationInfo get the name, since the job reads the flags
     * from the ApplicationInfo.
     */
    private fun install(name: String, flags: Int) {
        val app = LCApplication.getInstance()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags }
        })
    }

    @Test
    fun keepsSystemAppsAndTheirHelpers() {
        install("com.android.vending", ApplicationInfo.FLAG_SYSTEM)
        install("com.android.chrome", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
        install("com.example.user", 0)

        // run() is called directly, so the stored value is ready on the next line.
        WebProtectionAppsJob().run()

        val self = LCApplication.getInstance().packageName
        // Expected order: the app first, then the FLAG_SYSTEM app, then two helper packages that
        // were never installed; the updated-system app and the user app are not in the list.
        assertEquals(listOf(self, "com.android.vending", "com.google.android.gms", "com.android.providers.downloads"),
            (Analytics.get("", "SafeBrowsingWebProtectionSystemApp", "SafeBrowsingCategory") as String).split(","))
    }
}

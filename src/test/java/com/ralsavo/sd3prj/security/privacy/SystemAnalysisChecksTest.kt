/*
 * Checks three device-state probes against Robolectric's shadowed platform: the developer-options
 * flag read from a global setting, the unknown-sources check driven by a shadow package manager
 * and app-op modes, and the root check fed build tags. Each test sets the platform state first and
 * then calls the probe, so the probe has to read that state when it is called.
 */
package com.ralsavo.sd3prj.security.privacy

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import app.ui.isDeveloperOptionsEnabled
import app.ui.isInstallUnknownApps
import app.ui.isRootedDevice
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class SystemAnalysisChecksTest {
    /**
     * A getter, so each use fetches the current test's application instead of one held from
     * construction.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun developerOptionsFollowTheGlobalSetting() {
        // Both values are set in one test, so a result cached from the first call would fail the
        // second assertion.
        Settings.Global.putInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        assertTrue(isDeveloperOptionsEnabled(context))
        Settings.Global.putInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        assertFalse(isDeveloperOptionsEnabled(context))
    }

    @Test
    fun unknownAppsCountOnlyOnceTheUserAllowedAnInstaller() {
        val installer = PackageInfo().apply {
            packageName = "com.example.installer"
            requestedPermissions = arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES)
            // The uid and package name must match the ones passed to setMode below, or the mode
            // would be set for a different app than this installer.
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.installer"; uid = 10234 }
        }
        shadowOf(context.packageManager).installPackage(installer)
        val appOps = shadowOf(context.getSystemService(AppOpsManager::class.java))
        // The platform's default for this access: not granted
        appOps.setMode("android:request_install_packages", 10234, "com.example.installer", AppOpsManager.MODE_DEFAULT)
        assertFalse(isInstallUnknownApps(context))

        appOps.setMode("android:request_install_packages", 10234, "com.example.installer", AppOpsManager.MODE_ALLOWED)
        assertTrue(isInstallUnknownApps(context))
    }

    @Test
    fun testKeysBuildCountsAsRooted() {
        // The tag list also holds release-keys, so the check has to find test-keys among several
        // comma-separated tags.
        ShadowBuild.setTags("release-keys,test-keys")
        assertTrue(isRootedDevice())
    }
}

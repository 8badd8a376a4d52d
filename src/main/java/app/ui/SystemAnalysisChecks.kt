package app.ui

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.io.File

// Where su is found on rooted devices
private val suPaths = listOf(
    "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su", "/vendor/bin/su", "/su/bin/su",
    "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
)

/**
 * True when the system was built with test keys or an su binary is present.
 */
fun isRootedDevice(): Boolean {
    if (Build.TAGS?.contains("test-keys") == true) return true
    return suPaths.any { File(it).exists() }
}

/**
 * True when the developer options are switched on.
 */
fun isDeveloperOptionsEnabled(context: Context): Boolean =
    Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0

/**
 * True when apps from unknown sources can be installed: below API 26 the device-wide switch, from
 * API 26 on any app the user allowed to install other apps.
 */
@Suppress("DEPRECATION")
fun isInstallUnknownApps(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return Settings.Secure.getInt(context.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) != 0
    }
    val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    return context.packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS).any { info ->
        val uid = info.applicationInfo?.uid ?: return@any false
        info.requestedPermissions?.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES) == true &&
            appOps.checkOpNoThrow("android:request_install_packages", uid, info.packageName) == AppOpsManager.MODE_ALLOWED
    }
}

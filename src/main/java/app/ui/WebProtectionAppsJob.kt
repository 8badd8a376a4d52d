/*
 * Builds a list of package names and passes it, comma-joined, to Analytics.put. The list starts
 * with this app's own package. It then adds each installed system or updated-system package that
 * is not in removePackageList, together with any companion packages listed for it.
 */
package app.ui

import android.content.pm.ApplicationInfo
import util.Analytics
import com.ralsavo.sd3prj.security.LCApplication
import logger.Logger

/**
 * Collects the system apps that web protection leaves outside its VPN and stores them as one setting.
 */
class WebProtectionAppsJob {
    fun run() {
        val filterPackageList = mutableListOf<String>()
        val associatedPackages = hashMapOf<String, List<String>>()
        // Companions are added whenever their key package qualifies, even if the companion itself
        // is not installed.
        associatedPackages["com.android.vending"] = listOf("com.google.android.gms", "com.android.providers.downloads")
        associatedPackages["com.android.chrome"] = listOf("com.android.providers.downloads")

        val removePackageList = mutableListOf<String>()
        // Packages listed here are left out even when they are system apps.
        removePackageList.add("com.android.chrome")
        removePackageList.add("com.facebook.katana")
        removePackageList.add("com.facebook.orca")
        removePackageList.add("com.google.android.youtube")
        removePackageList.add("com.skype.raider")
        removePackageList.add("com.twitter.android")
        removePackageList.add("com.whatsapp")
        removePackageList.add("com.instagram.android")
        val self = LCApplication.instance.packageName
        filterPackageList.add(self)
        val packages = LCApplication.instance.packageManager.getInstalledPackages(0)
        for (pi in packages) {
            val appPackageName = pi.packageName
            val trusted = !removePackageList.contains(appPackageName)
            // Infix `and` binds tighter than `!=`, so this reads as (flags and mask) != 0.
            val isSystem = pi.applicationInfo.flags and ( ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            if (trusted and isSystem) {
                // Checking before adding prevents duplicates, such as a companion that was already
                // added as a system app itself.
                if(!filterPackageList.contains(appPackageName))
                    filterPackageList.add(appPackageName)

                if(associatedPackages.containsKey(appPackageName)){
                    val assocPkgs = associatedPackages[appPackageName]
                    assocPkgs!!.forEach { assocPkg ->
                        if(!filterPackageList.contains(assocPkg))
                            filterPackageList.add(assocPkg)
                    }
                }

            }
        }



        Logger.log("System size = " + filterPackageList.size)
        // The joined value looks like "pkgA,pkgB". An empty install list still yields this app's
        // own package.
        Analytics.put(filterPackageList.joinToString(","), "SafeBrowsingWebProtectionSystemApp", "SafeBrowsingCategory")
    }


}

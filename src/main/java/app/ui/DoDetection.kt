/*
 * Counts how many user-installed launcher apps hold granted permissions in each of four permission
 * groups, and shows those counts together with a percentage progress ring. doDetection, run on a
 * PermissionFragment, swaps the four counts for loading views and clears permissionsByGroup. On
 * the IO dispatcher it then queries launcher activities, ramps the ring to 90% on the main thread,
 * and files each package under the groups that PermissionFragment.permissionGroups assigns to its
 * granted permissions. Back on the main thread it shows each group's package count and ramps the
 * ring to 100%. The private binding properties below map group indices 0 to 3 onto concrete views.
 */
package app.ui

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.view.View
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.premium.databinding.ViewPermissionMainBinding
import com.ralsavo.sd3prj.security.LCApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

suspend fun PermissionFragment.doDetection() {

    binding!!.group0Count.visibility = View.INVISIBLE
    binding!!.group1Count.visibility = View.INVISIBLE
    binding!!.group2Count.visibility = View.INVISIBLE
    binding!!.group3Count.visibility = View.INVISIBLE
    binding!!.group0Loading.visibility = View.VISIBLE
    binding!!.group1Loading.visibility = View.VISIBLE
    binding!!.group2Loading.visibility = View.VISIBLE
    binding!!.group3Loading.visibility = View.VISIBLE
    // Clearing makes every run recount from empty; the lookups at the scan and at the final
    // display use !!, so keys 0 to 3 must exist in permissionsByGroup.
    permissionsByGroup[0]?.clear()
    permissionsByGroup[1]?.clear()
    permissionsByGroup[2]?.clear()
    permissionsByGroup[3]?.clear()

    try {
        withContext(Dispatchers.IO) {

            var apps: List<ResolveInfo>
            // ACTION_MAIN plus CATEGORY_LAUNCHER limits the scan to apps with a launcher entry; an
            // app with several such activities appears more than once in apps.
            val mainIntent = Intent(Intent.ACTION_MAIN, null)

            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)

            apps = LCApplication.getInstance()
                .getPackageManager()
                .queryIntentActivities(mainIntent, PackageManager.GET_RESOLVED_FILTER)


            // Progress runs up to 90% while the installed apps are scanned
            withContext(Dispatchers.Main) {
                // This ramp completes before the app loop starts: i goes 0 to 90 inclusive, so 91
                // steps of about 30 ms, roughly 2.7 s.
                var i = 0
                binding!!.circularProgressBar.progress = 0F
                binding!!.circularProgressBar.progressMax = 100F

                while (i <= 90) {
                    // %2d pads to two characters, so 5 shows as " 5%" and 90 as "90%".
                    binding!!.percentText.text = String.format(Locale.getDefault(), "%2d%%", i)
                    binding!!.circularProgressBar.setProgressWithAnimation(i.toFloat(), 30L)

                    // Sleeping on IO keeps the main thread free while the ramp waits between
                    // steps.
                    withContext(Dispatchers.IO) {
                        Thread.sleep(30)
                    }
                    i += 1
                }
            }

            for (app in apps) {
                val info = app.activityInfo
                // FLAG_SYSTEM is a single bit, so systemFlag is 0 for non-system apps and those
                // are the only ones scanned.
                val systemFlag = info.applicationInfo.flags and
                        ApplicationInfo.FLAG_SYSTEM
                if (systemFlag <= 0) {
                    val packageName = info.packageName
                    if (packageName.isNotEmpty()) {
                        // Packages under these two prefixes are left out of every count.
                        if (!packageName.startsWith("com.ralsavo.")
                            && !packageName.startsWith("com.lionic.")
                        ) {

                            // If a package is gone by now this throws NameNotFoundException, and
                            // the outer catch then ends the whole scan.
                            val packageInfo = LCApplication.getInstance()
                                .getPackageManager()
                                .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
                            val permissions = packageInfo.requestedPermissions
                            if (permissions != null) {
                                // requestedPermissionsFlags is parallel to requestedPermissions,
                                // so flag[q] describes permissions[q].
                                val flag = packageInfo.requestedPermissionsFlags

                                for (q in permissions.indices) {

                                    if (flag[q] and PackageInfo.REQUESTED_PERMISSION_GRANTED > 0) {

                                        // Permissions missing from permissionGroups become -1 and
                                        // are not counted.
                                        var groupNum = PermissionFragment.permissionGroups[permissions[q]]
                                        if (groupNum == null)
                                            groupNum = -1
                                        if (groupNum >= 0) {
                                            val packages = permissionsByGroup[groupNum]!!
                                            // The contains check counts a package once per group,
                                            // so two granted permissions mapping to group 0, or a
                                            // repeated launcher entry, still add 1.
                                            if (!packages.contains(packageName))
                                                packages.add(packageName)

                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // View updates must return to the main thread.
            withContext(Dispatchers.Main) {
                binding!!.group0Count.visibility = View.VISIBLE
                binding!!.group1Count.visibility = View.VISIBLE
                binding!!.group2Count.visibility = View.VISIBLE
                binding!!.group3Count.visibility = View.VISIBLE
                binding!!.group0Loading.visibility = View.INVISIBLE
                binding!!.group1Loading.visibility = View.INVISIBLE
                binding!!.group2Loading.visibility = View.INVISIBLE
                binding!!.group3Loading.visibility = View.INVISIBLE
                binding!!.group0Count.text = permissionsByGroup[0]!!.size.toString()
                binding!!.group1Count.text = permissionsByGroup[1]!!.size.toString()
                binding!!.group2Count.text = permissionsByGroup[2]!!.size.toString()
                binding!!.group3Count.text = permissionsByGroup[3]!!.size.toString()

                // The closing ramp covers 90 to 100 inclusive, 11 steps, after the counts are
                // already visible.
                var i = 90
                while (i <= 100) {
                    binding!!.percentText.text = String.format(Locale.getDefault(), "%2d%%", i)
                    binding!!.circularProgressBar.setProgressWithAnimation(i.toFloat(), 30L)

                    withContext(Dispatchers.IO) {
                        Thread.sleep(30)
                    }

                    i += 1
                }
                // progressMax is 100 here, so the ring settles full over one second while the text
                // changes to the reanalysis label.
                binding!!.circularProgressBar.setProgressWithAnimation(binding!!.circularProgressBar.progressMax, 1000L)
                binding!!.percentText.setText(R.string.general_reanalysis)
            }
        }
    } catch (e: Exception) {
        // Failures are only printed; nothing is shown to the user.
        e.printStackTrace()
    }
}

// Group n's count and ring: 0 location, 1 account, 2 message, 3 contacts (see permissionGroups)
private val ViewPermissionMainBinding.group0Count get() = tvLocationCount
private val ViewPermissionMainBinding.group1Count get() = tvAccountCount
private val ViewPermissionMainBinding.group2Count get() = tvMessageCount
private val ViewPermissionMainBinding.group3Count get() = tvContactsCount
/**
 * These loading views stand in for the counts while a scan runs.
 */
private val ViewPermissionMainBinding.group0Loading get() = cLocationStatus
private val ViewPermissionMainBinding.group1Loading get() = cAccountStatus
private val ViewPermissionMainBinding.group2Loading get() = cMessageStatus
private val ViewPermissionMainBinding.group3Loading get() = cContactsStatus
private val ViewPermissionMainBinding.percentText get() = tvStatus

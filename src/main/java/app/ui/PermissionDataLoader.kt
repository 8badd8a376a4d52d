/*
 * Builds the rows for the permission group the fragment shows, then puts them into its list
 * adapter on the main thread. Each package in the selected group gets its label and icon, a flag
 * for each of the four groups that lists it, and a count of how often it appears across them. Rows
 * are then sorted by severity, highest first. Packages the package manager no longer finds are
 * dropped.
 */
package app.ui

import android.content.pm.PackageManager
import android.view.View
import com.ralsavo.sd3prj.security.LCApplication
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPermissionData(fragment: PermissionDetailFragment) {
    val list = mutableListOf<PermissionDetailFragment.PermissionData>()

    // Groups 0 to 3 must all be present; the !! throws if any of those keys is missing.
    val locationList = fragment.permissionsByGroup[0]!!
    val accountList = fragment.permissionsByGroup[1]!!
    val messageList = fragment.permissionsByGroup[2]!!
    val contactsList = fragment.permissionsByGroup[3]!!

    val app = LCApplication.getInstance()
    fragment.permissionsByGroup[fragment.index]!!.forEach { packageName ->
        try {
            val applicationInfo = app.packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val applicationName = app.packageManager.getApplicationLabel(applicationInfo)
            val applicationIcon = app.packageManager.getApplicationIcon(packageName)
            // A package listed once in location and once in contacts gets 2 here.
            val frequency = (
                Collections.frequency(locationList, packageName)
                + Collections.frequency(accountList, packageName)
                + Collections.frequency(messageList, packageName)
                + Collections.frequency(contactsList, packageName)
            )

            list.add(
                PermissionDetailFragment.PermissionData(
                packageName,
                applicationName.toString(),
                applicationIcon,
                locationList.contains(packageName),
                accountList.contains(packageName),
                messageList.contains(packageName),
                contactsList.contains(packageName),
                frequency
            ))
        } catch (e: PackageManager.NameNotFoundException) {
            // Package is no longer installed; skip it
        }
    }

    if (list.size > 1) {
        list.sortWith { o1: PermissionDetailFragment.PermissionData, o2: PermissionDetailFragment.PermissionData ->
            o2.severity.compareTo(
                o1.severity
            )
        }
    }

    // Adapter changes and the empty text must happen on the main thread. Old rows are removed
    // before new ones are added, so each notified range matches the list at that step.
    withContext(Dispatchers.Main) {
        val previousSize = fragment.contentAdapter.getItemCount()
        fragment.contentAdapter.permissionDataList.clear()
        fragment.contentAdapter.notifyItemRangeRemoved(0, previousSize)

        fragment.contentAdapter.permissionDataList.addAll(list)
        fragment.contentAdapter.notifyItemRangeInserted(0, fragment.contentAdapter.getItemCount())

        // The binding must still be set, so the fragment's view must not be destroyed before this
        // block runs.
        fragment.binding!!.emptyText.visibility = if (fragment.contentAdapter.getItemCount() != 0) View.GONE else View.VISIBLE
    }
}

class PermissionDataLoader(private val fragment: PermissionDetailFragment) {
    suspend fun load() = loadPermissionData(fragment)
}

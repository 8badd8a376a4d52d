/*
 * Replaces the whitelist adapter's rows with a new list and shows the empty view only when no rows
 * remain.
 */
package app.ui

import android.view.View
import com.ralsavo.sd3prj.security.database.WebProtectionWhitelistDao.WebProtectionWhitelist

fun WebProtectionWhiteListFragment.updateAdapter(newList: ArrayList<WebProtectionWhitelist>) {
    // Read before clearing, because the removal notice needs the old count; for example, 3 old
    // rows give notifyItemRangeRemoved(0, 3).
    val itemCount = contentAdapter.itemCount
    contentAdapter.webProtectionWhitelists.clear()
    contentAdapter.notifyItemRangeRemoved(0, itemCount)
    contentAdapter.webProtectionWhitelists.addAll(newList)
    contentAdapter.notifyItemRangeInserted(0, contentAdapter.itemCount)
    binding!!.emptyView.visibility = if (contentAdapter.itemCount != 0) View.GONE else View.VISIBLE
}

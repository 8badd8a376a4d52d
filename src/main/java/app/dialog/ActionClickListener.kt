/*
 * Dispatches a click to one of four actions picked by mode, casting target and payload to the
 * types that branch expects. Mode 0 opens the system details screen for a scanned package. Mode 1
 * toggles a weekday in a Boolean array and restyles the tapped view. Mode 2 queues a record for
 * deletion behind a confirmation dialog, and any other mode opens a web search for a record's URL.
 * Mode and argument order must agree, or the casts throw ClassCastException.
 */
package app.dialog

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.ui.SmsGuardRecordFragment
import app.ui.SmsGuardRefreshCallback
import app.ui.WebProtectionRecordFragment
import av.scan.AvScanFile
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.database.SmsGuardDao.SmsGuardRecord
import com.ralsavo.sd3prj.security.database.WebProtectionDao.WebProtectionRecord

/**
 * The meaning of target and payload depends on mode: in the last branch target is the record and
 * payload the fragment, the reverse of mode 2.
 */
public class ActionClickListener(val mode: Int, val target: Any, val payload: Any) : View.OnClickListener {

    /**
     * Fixes mode 1 and puts the activity in target and the array in payload, the order the mode 1
     * branch casts them in.
     */
    constructor(weeksChecked: Array<Boolean>, activity: FragmentActivity) : this(1, activity, weeksChecked)

    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                val activity = target as Activity
                val avScanFile = payload as AvScanFile
                // The settings action with a package: URI asks the system for that package's
                // details page; unlike the last branch, no ActivityNotFoundException is caught
                // here.
                activity.startActivity(
                    Intent(
                        "android.settings.APPLICATION_DETAILS_SETTINGS",
                        Uri.parse("package:" + avScanFile.packageName)
                    )
                )
            }
            1 -> {
                val weeksChecked = payload as Array<Boolean>
                val activity = target as Activity
                // The view's tag must be an Int that is a valid index into weeksChecked; the array
                // is changed in place, so any other holder of it sees the new state.
                val day = view!!.tag as Int
                weeksChecked[day] = !weeksChecked[day]
                // At least one day must stay checked, so an uncheck of the last one is undone
                var noneChecked = true
                for (checked in weeksChecked) {
                    if (checked) {
                        noneChecked = false
                        break
                    }
                }
                if (noneChecked) {
                    // Example: only index 3 is true, tapping it sets it false, the loop finds
                    // nothing true, and this flips it back to true.
                    weeksChecked[day] = !weeksChecked[day]
                }
                // Styling follows the final state after any undo, so a refused uncheck is redrawn
                // blue with white text.
                if (weeksChecked[day]) {
                    view.setBackgroundResource(R.drawable.ic_circle_blue)
                    val textView = view as TextView
                    textView.setTextColor(ContextCompat.getColor(activity, R.color.white))
                } else {
                    view.setBackgroundResource(R.drawable.ic_circle_gray)
                    val textView = view as TextView
                    textView.setTextColor(ContextCompat.getColor(activity, R.color.gray))
                }
            }
            2 -> {
                val smsGuardRecordFragment = target as SmsGuardRecordFragment
                val smsGuardRecord = payload as SmsGuardRecord
                // The record joins the fragment's selectedRecords before the delete confirmation
                // opens, with a SmsGuardRefreshCallback on the same fragment as the result
                // handler.
                smsGuardRecordFragment.selectedRecords.add(smsGuardRecord)
                AppDialogs.showMessageResDialog(
                    smsGuardRecordFragment.requireActivity(),
                    R.string.general_delete_item,
                    true,
                    SmsGuardRefreshCallback(smsGuardRecordFragment)
                )
            }
            else -> {
                val webProtectionRecord = target as WebProtectionRecord
                val webProtectionRecordFragment = payload as WebProtectionRecordFragment
                try {
                    val intent = Intent("android.intent.action.VIEW")
                    // The record's URL is appended to a search query and opened with the VIEW
                    // action, adding NEW_TASK and CLEAR_TOP.
                    intent.setData(Uri.parse("https://www.google.com/search?q=" + webProtectionRecord.url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    webProtectionRecordFragment.startActivity(intent)
                } catch (unused: ActivityNotFoundException) {
                    // No app can show the search; nothing to do
                }
            }
        }
    }
}

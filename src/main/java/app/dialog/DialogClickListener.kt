/*
 * Routes a click to one of four actions chosen by mode, casting the nullable target per branch.
 * Mode 0 runs an optional dialog callback, mode 1 opens a 12-hour time picker preset from the
 * tapped text view, mode 2 shows a storage hint dialog for an encryption browser fragment, and
 * other modes trigger back navigation on the main activity.
 */
package app.dialog

import android.app.Activity
import android.app.TimePickerDialog
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.ui.EncryptionBrowserFragment
import app.ui.MainFetActivity
import app.ui.OpenTreeCallback
import com.ralsavo.sd3prj.premium.R

public class DialogClickListener(val mode: Int, val target: Any?) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                // A null target is allowed; the safe call then skips the callback.
                val dialogCallBack = target as AppDialogs.DialogAction?
                dialogCallBack?.onResult()
            }
            1 -> {
                val activity = target as Activity
                val timeSplit = (view as AppCompatTextView).text.toString().split(" ")
                val hourMinute = timeSplit[0].split(":")
                // Minutes of the day from the shown "h:mm AM/PM" text; 12 counts as 0, PM adds 12 hours
                val minutes = hourMinute[1].toInt() + hourMinute[0].toInt() % 12 * 60 +
                        (if (timeSplit[1] == activity.getString(R.string.time_pm)) 720 else 0)
                val hour = minutes / 60
                val minute = minutes % 60
                // The false argument selects 12-hour display; the dialog is stored in
                // AppDialogs.currentDialog before it is shown.
                val timePickerDialog = TimePickerDialog(activity, TimeTextUpdater(activity, view), hour, minute, false)
                timePickerDialog.setTitle("")
                timePickerDialog.setCancelable(false)
                AppDialogs.currentDialog = timePickerDialog
                timePickerDialog.show()
            }
            2 -> {
                val encryptionBrowserFragment = target as EncryptionBrowserFragment
                val activity = encryptionBrowserFragment.requireActivity()
                // The !! throws NullPointerException if no volume is returned; its uuid fills the
                // hint string.
                val storageVolume = DeviceUtils.getStorageVolume(2)!!
                val string = encryptionBrowserFragment.getString(R.string.antivirus_scan_storage_sdcard_hint, storageVolume.uuid)
                AppDialogs.showMessageDialog(activity, string, false, OpenTreeCallback(encryptionBrowserFragment))
            }
            else -> {
                val mainFetActivity = target as MainFetActivity
                mainFetActivity.onBackPressed()
            }
        }
    }
}

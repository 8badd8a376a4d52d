/*
 * Handles the schedule dialog's button click by turning the from and to time texts into minutes of
 * the day and collecting the checked weekdays. All three values are written into the given
 * AppLockSchedule, which is then passed to the optional callback. Both texts must have the "h:mm
 * AM/PM" form, since the parts are split and parsed without checks.
 */
package app.dialog

import android.app.Activity
import android.content.DialogInterface
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.database.AppLockScheduleDao.AppLockSchedule
import com.ralsavo.sd3prj.premium.databinding.DialogScheduleBinding
import logger.Logger

public class ScheduleSaveListener(
    private val binding: DialogScheduleBinding,
    activity: FragmentActivity,
    private val weeksChecked: Array<Boolean>,
    private val appLockSchedule: AppLockSchedule,
    private val dialogCallBack: AppDialogs.DialogAction?
) : DialogInterface.OnClickListener {

    private val activity: Activity = activity

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val fromParts = binding.fromTimeText.text.toString().split(" ").toTypedArray()
        val toParts = binding.toTimeText.text.toString().split(" ").toTypedArray()
        // Identical from and to texts are rejected with a long toast, and
        // nothing is saved.
        if (fromParts.contentEquals(toParts)) {
            Toast.makeText(activity, R.string.privacymanager_applock_schedule_list_invalid, Toast.LENGTH_LONG).show()
        } else {
            // Times are "h:mm AM/PM"; converted to minutes of the day, 12 counting as 0
            val fromTime = fromParts[0].split(":")
            // For example, "3:15 PM" gives 15 + 3 * 60 + 720 = 915, "12:05 AM" gives 5.
            val from = fromTime[1].toInt() + fromTime[0].toInt() % 12 * 60 +
                    (if (fromParts[1] == activity.getString(R.string.time_pm)) 720 else 0)
            val toTime = toParts[0].split(":")
            val to = toTime[1].toInt() + toTime[0].toInt() % 12 * 60 +
                    (if (toParts[1] != activity.getString(R.string.time_pm)) 0 else 720)
            val days = ArrayList<Int>()
            // Indices 0 to 6 are read, so weeksChecked needs at least seven entries; days lists
            // checked indices in ascending order, for example [0, 2].
            for (day in 0 until 7) {
                if (weeksChecked[day]) {
                    days.add(day)
                }
            }
            // The passed-in schedule is modified in place, and that same object goes to the
            // callback.
            appLockSchedule.days = days
            appLockSchedule.from = from
            appLockSchedule.to = to
            Logger.log(appLockSchedule.toString())
            dialogCallBack?.onResult(appLockSchedule)
        }
    }
}

// The shown start and end times
private val DialogScheduleBinding.fromTimeText get() = tvFromValue
/**
 * Both getters read the binding's views on each access, so onClick parses the text shown at click
 * time.
 */
private val DialogScheduleBinding.toTimeText get() = tvToValue

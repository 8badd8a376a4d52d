/*
 * Stores the days chosen in a schedule dialog as "1" or "0" flags at the start of the schedule
 * array. It then saves the array and refreshes the schedule state and the settings screen.
 */
package app.ui

import util.Analytics
import android.widget.Toast
import com.ralsavo.sd3prj.premium.R
import app.dialog.AppDialogs
import app.schedule.Preconditions

class ScheduleDaysCallback(
    private val selectedDays: BooleanArray,
    private val settingsFragment: AntivirusSettingsFragment,
    private val values: Array<String>
) : AppDialogs.DialogAction {

    override fun onResult(vararg actions: Any?) {
        // This matches only a seven-element array with every day false. Then a message is shown
        // and nothing is saved.
        if (selectedDays.contentEquals(BooleanArray(7))) {
            Toast.makeText(settingsFragment.requireContext(), R.string.general_select_empty, Toast.LENGTH_LONG).show()
        } else {
            for (i in selectedDays.indices) {
                // For example, selections true, false, true write "1", "0", "1" into indexes 0 to
                // 2. The later entries, such as the time, keep their values.
                values[i] = if (selectedDays[i]) "1" else "0"
            }

            // The schedule is stored as a comma-separated list without brackets or spaces.
            Analytics.put(
                values.contentToString().replace("[", "").replace("]", "").replace(" ", ""),
                "AntivirusScanScheduleTime",
                "AntivirusCategory"
            )

            // This runs after the analytics write, so the update sees the newly stored days.
            Preconditions.updateValues(settingsFragment.requireActivity())
            settingsFragment.refreshPreferenceStates()
        }
    }
}

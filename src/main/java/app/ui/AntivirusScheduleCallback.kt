package app.ui

import util.Analytics
import app.dialog.AppDialogs
import app.schedule.Preconditions
import logger.Logger

class AntivirusScheduleCallback(
    private val values: Array<String>,
    private val settingsFragment: AntivirusSettingsFragment
) : AppDialogs.DialogAction {

    override fun onResult(vararg actions: Any?) {
        // actions carries the hour first and then the minute; fewer than two entries throws an
        // index error.
        Logger.log("Set hour = ${actions[0]} minute = ${actions[1]}")
        // Indexes 7 and 8 hold the scheduled hour and minute.
        values[7] = actions[0].toString()
        values[8] = actions[1].toString()

        // The schedule is stored as a comma-separated list without brackets or spaces.
        Analytics.put(
            values.contentToString().replace("[", "").replace("]", "").replace(" ", ""),
            "AntivirusScanScheduleTime",
            "AntivirusCategory"
        )

        // Settings are saved before the screen refreshes, so the refresh reads the new schedule.
        Preconditions.updateValues(settingsFragment.requireActivity())
        settingsFragment.refreshPreferenceStates()
    }
}

/*
 * An antivirus settings screen that binds checkbox preferences for scan targets (system, data, SD
 * card), cloud scanning, scheduled scans and automatic updates. Every checkbox change goes to
 * onPreferenceChange, which first writes the value to Analytics under "AntivirusCategory" and then
 * applies side effects. Those side effects include permission requests, dialogs and scheduling
 * through Preconditions. The scan schedule is kept as one comma-separated string read through
 * getScheduleTimes, and both the day and time dialogs start from it. On each resume,
 * refreshPreferenceStates matches the stored flags against the permissions actually held, so the
 * checkboxes show what can really run.
 */
package app.ui

import android.Manifest
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import antivirus.database.AvScanEngine
import app.callback.IndexedCallback
import app.callback.MultiCallback
import util.Analytics
import app.dialog.CallbackClickListener
import app.dialog.AppDialogs
import app.dialog.DeviceUtils
import app.dialog.TimePickerCallback
import app.schedule.Preconditions
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.service.AvUpdateService
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Calendar
import java.util.Locale

// The SD card counts as there when its storage volume is found.
private fun DeviceUtils.isSdCardAvailable() = getStorageVolume(2) != null

// The engine's state under the names this screen uses.
private val AvScanEngine.isQuerying get() = isQuerying()
private val AvScanEngine.isUpdating get() = isUpdating()

class AntivirusSettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    // Filled in onViewCreated from the preference XML and null before that; later code
    // dereferences them with !!, so it may only run after view creation, which holds for onResume
    // and for the listeners.
    var systemPreference: CheckBoxPreference? = null
    var dataPreference: CheckBoxPreference? = null
    var sdCardPreference: CheckBoxPreference? = null
    var cloudPreference: CheckBoxPreference? = null
    var scheduleOnTimePreference: CheckBoxPreference? = null
    var updatePreference: CheckBoxPreference? = null
    var timePreference: Preference? = null
    var weekPreference: Preference? = null

    companion object {
        // Seven day flags ("1" = enabled) followed by hour and minute
        fun getScheduleTimes(): Array<String> {
            var plan = Analytics.get(null, "AntivirusScanScheduleTime", "AntivirusCategory") as String?
            if (plan.isNullOrEmpty()) {
                val now = Calendar.getInstance()
                // Builds a default plan of every day at the current time. For example, at 14:05 it
                // stores "1,1,1,1,1,1,1,14,5"; the minute is not zero-padded. It is stored so that
                // later calls return the same time.
                plan = "1,1,1,1,1,1,1," + now.get(Calendar.HOUR_OF_DAY) + ',' + now.get(Calendar.MINUTE)
                Analytics.put(plan, "AntivirusScanScheduleTime", "AntivirusCategory")
            }
            // Yields nine entries: indices 0 to 6 are day flags, 7 is the hour in 24-hour form and
            // 8 is the minute.
            return plan.split(",").toTypedArray()
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preference_av_settings, rootKey)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so permissions granted or revoked in system settings while the
        // screen was away are reflected in the checkboxes.
        refreshPreferenceStates()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning true from onPreferenceChange lets each checkbox keep the state the user chose.
        systemPreference = findPreference<CheckBoxPreference>("AntivirusScanSystem")?.apply { onPreferenceChangeListener = this@AntivirusSettingsFragment }
        dataPreference = findPreference<CheckBoxPreference>("AntivirusScanData")?.apply { onPreferenceChangeListener = this@AntivirusSettingsFragment }
        sdCardPreference = findPreference<CheckBoxPreference>("AntivirusScanSDCard")?.apply { onPreferenceChangeListener = this@AntivirusSettingsFragment }
        cloudPreference = findPreference<CheckBoxPreference>("AntivirusScanCloud")?.apply { onPreferenceChangeListener = this@AntivirusSettingsFragment }
        scheduleOnTimePreference = findPreference<CheckBoxPreference>("AntivirusScanScheduleOnTime")?.apply { onPreferenceChangeListener = this@AntivirusSettingsFragment }
        updatePreference = findPreference<CheckBoxPreference>("AntivirusScanUpdate")?.apply { onPreferenceChangeListener = this@AntivirusSettingsFragment }
        timePreference = findPreference<Preference>("p_time")?.apply { onPreferenceClickListener = this@AntivirusSettingsFragment }
        weekPreference = findPreference<Preference>("p_week")?.apply { onPreferenceClickListener = this@AntivirusSettingsFragment }
        findPreference<Preference>("p_now")?.onPreferenceClickListener = this
        // The length of weekDayName drives the day loop in updateScheduleSummary, and weekDayAbbr
        // supplies the text, so both must be loaded before any summary is built.
        weekDayName = resources.getStringArray(R.array.Week_Name)
        weekDayAbbr = resources.getStringArray(R.array.Week_Abbr)
    }

    lateinit var weekDayName: Array<String>
    lateinit var weekDayAbbr: Array<String>

    override fun onPreferenceClick(pref: Preference) = when (pref.key) {
        "p_week" -> {
            val plan = getScheduleTimes()
            // The same array is handed to both the item listener and the OK callback, so the OK
            // callback works on the array as the dialog's items leave it.
            val value = BooleanArray(7) { plan[it] == "1" }
            val activity = requireActivity()
            val itemsListener = CheckedItemsClickListener(value)
            val callback = ScheduleDaysCallback(value, this@AntivirusSettingsFragment, plan)
            // Only one dialog is tracked, in AppDialogs.currentDialog, so an open one is dismissed
            // before it is replaced.
            if (AppDialogs.currentDialog?.isShowing == true) {
                AppDialogs.currentDialog?.dismiss()
            }
            AppDialogs.currentDialog = null
            val builder = MaterialAlertDialogBuilder(activity)
            builder.setMultiChoiceItems(R.array.Week_Name, value, itemsListener)
            builder.setPositiveButton(R.string.general_ok, CallbackClickListener(callback, 2))
            builder.setNegativeButton(R.string.general_cancel, null)
            builder.setCancelable(false)
            AppDialogs.currentDialog = builder.create().also { it.show() }
            true
        }
        "p_time" -> {
            val plan = getScheduleTimes()
            val activity = requireActivity()
            // Opens the picker at the stored time; with "...,14,5" it starts at 14:05, shown in
            // 12-hour form because the last argument is false.
            val hour = plan[7].toInt()
            val minute = plan[8].toInt()
            val callback = AntivirusScheduleCallback(plan, this@AntivirusSettingsFragment)
            if (AppDialogs.currentDialog?.isShowing == true) {
                AppDialogs.currentDialog?.dismiss()
            }
            AppDialogs.currentDialog = null
            val dialog = TimePickerDialog(activity, TimePickerCallback(callback), hour, minute, false)
            dialog.setTitle("")
            dialog.setCancelable(false)
            AppDialogs.currentDialog = dialog
            dialog.show()
            true
        }
        "p_now" -> {
            val engine = AvScanEngine.getInstance(requireContext())
            // A manual update is refused while the engine is busy; if it is both querying and
            // updating, the scanning message wins.
            if (engine.isQuerying || engine.isUpdating) {
                Toast.makeText(requireActivity(), if (engine.isQuerying) R.string.antivirus_scan_scanning else R.string.antivirus_scan_updating, Toast.LENGTH_LONG).show()
            } else if (!DeviceUtils.isNetworkConnected(false)) {
                Toast.makeText(requireActivity(), R.string.app_issue_network, Toast.LENGTH_LONG).show()
            } else {
                // Starts AvUpdateService for a manual update check; the toast only says that the
                // check has begun.
                requireActivity().startService(Intent(requireActivity(), AvUpdateService::class.java))
                Toast.makeText(requireActivity(), R.string.antivirus_scan_update_notify, Toast.LENGTH_LONG).show()
            }
            true
        }
        else -> true
    }

    override fun onPreferenceChange(pref: Preference, value: Any?): Boolean {
        // Every preference that reaches this listener is a checkbox, so the new value is a
        // Boolean.
        val value = value as Boolean
        // Stored before the branches below, which may overwrite it with false when access is
        // missing. The checkbox still shows checked until refreshPreferenceStates rewrites it from
        // the store on the next resume.
        Analytics.put(value, pref.key, "AntivirusCategory")
        when (pref.key) {
            "AntivirusScanSystem" -> {
                // With system scan off, data scan cannot be toggled, and the data branch below does the
                // reverse. Together they keep at least one of the two enabled.
                dataPreference!!.isSelectable = value
            }
            "AntivirusScanData" -> {
                // The data scan has two gates: the runtime permissions (an empty array from
                // Android 11, so that check passes there), then
                // DeviceUtils.hasStoragePermission(1).
                if (value && !hasStoragePermissions()) {
                    Analytics.put(false, pref.key, "AntivirusCategory")
                    // This branch only runs below Android 11, where the array is non-empty. A
                    // rationale flag means the user already declined once, so a dialog leads to
                    // settings instead of asking again.
                    if (shouldShowRequestPermissionRationale(storagePermissions[0])) {
                        AppDialogs.showMessageDialog(requireActivity(), getString(R.string.app_permission_request, getString(R.string.app_permission_storage)), false, SettingsOpener(this))
                    } else {
                        storagePermissionLauncher.launch(storagePermissions)
                    }
                    return true
                } else if (value && !DeviceUtils.hasStoragePermission(1)) {
                    Analytics.put(false, pref.key, "AntivirusCategory")
                    // Below Android 11, a document-tree hint dialog is shown; from Android 11, the
                    // all-files access settings page is used.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        requestStorageAccess(1)
                    } else {
                        openManageAllFilesSettings()
                    }
                    return true
                }

                // Turning the data scan off also clears the SD card scan, both in the store and on
                // its checkbox.
                if (!value) {
                    Analytics.put(false, "AntivirusScanSDCard", "AntivirusCategory")
                    sdCardPreference!!.isChecked = false
                }
                systemPreference!!.isSelectable = value
                // The SD card option is usable only when the data scan is on and the card's volume
                // is found.
                val enabled = value && DeviceUtils.isSdCardAvailable()
                sdCardPreference!!.isEnabled = enabled
            }
            "AntivirusScanSDCard" -> {
                if (value && !DeviceUtils.hasStoragePermission(2)) {
                    Analytics.put(false, pref.key, "AntivirusCategory")
                    requestStorageAccess(2)
                }
            }
            "AntivirusScanCloud" -> {
                // Cloud scanning needs a prior agreement flag, which defaults to false; until it
                // is set, the agreement dialog is shown.
                if (value && !(Analytics.get(false, "AntivirusScanCloudAgree", "AntivirusCategory") as Boolean)) {
                    AppDialogs.showCloudScanDialog(requireActivity(), AntivirusCloudCallback(this))
                }
            }
            "AntivirusScanScheduleOnTime" -> {
                if (value) {
                    // updateScheduleSummary calls getScheduleTimes, which recreates a default plan
                    // if the disable branch removed the stored one.
                    updateScheduleSummary()
                    Preconditions.scheduleScan(requireContext())
                } else {
                    // Removing the plan means the next enable starts again from every day at the
                    // time of enabling.
                    Analytics.remove("AntivirusScanScheduleTime", "AntivirusCategory")
                    Preconditions.cancel(requireContext(), Preconditions.SCAN)
                    weekPreference!!.summary = null
                    timePreference!!.summary = null
                }
            }
            "AntivirusScanUpdate" -> {
                if (value) {
                    // Keeps the stored update time, or falls back to the default, and writes it
                    // back so the store holds an explicit value before scheduling.
                    val time = Analytics.get(Preconditions.defaultUpdateTime(), "AntivirusScanUpdateTime", "AntivirusCategory") as Long
                    Analytics.put(time, "AntivirusScanUpdateTime", "AntivirusCategory")
                    Preconditions.scheduleUpdate(requireContext())
                } else {
                    Analytics.remove("AntivirusScanUpdateTime", "AntivirusCategory")
                    Preconditions.cancel(requireContext(), Preconditions.UPDATE)
                }
            }
        }
        return true
    }

    // Asked below Android 11 only: from there the data scan rests on all-files access alone
    // (DeviceUtils.hasStoragePermission), and these are never granted from Android 13.
    val storagePermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .takeIf { Build.VERSION.SDK_INT < Build.VERSION_CODES.R } ?: arrayOf()
    // These launchers are property initializers, so they register during construction, as the
    // Activity Result API requires before the fragment is created.
    val storagePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), PermissionResultCallback(this, 0))
    val documentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MultiCallback(12, this))
    val directoryLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), IndexedCallback(9, this))
    val manageFilesLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), PermissionResultCallback(this, 1))

    /** The permissions the data scan needs, as hasStoragePermissions tells. */
    fun hasRequiredPermissions() = hasStoragePermissions()

    fun hasStoragePermissions(): Boolean {
        // all() on an empty array is true, so from Android 11 this always returns true.
        return storagePermissions.all {
            ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
        }
    }

    // For the plan "1,0,1,0,0,0,0,14,5", the week summary is the abbreviations at indices 0 and 2,
    // each followed by a space, and the time reads "2:05" with the PM string.
    fun updateScheduleSummary() {
        val plan = getScheduleTimes()
        val builder = StringBuilder()
        for (i in weekDayName.indices) {
            if (plan[i] == "1") {
                builder.append(weekDayAbbr[i]).append(" ")
            }
        }
        weekPreference!!.summary = builder.toString()
        val hour = plan[7].toInt()
        // Hour 0 becomes 12 with AM, 12 stays 12 with PM, and 13 to 23 lose 12 and take PM.
        timePreference!!.summary = String.format(
                Locale.getDefault(),
                "%d:%02d %s",
                if (hour > 12) hour - 12 else if (hour == 0) 12 else hour,
                plan[8].toInt(),
                getString(if (hour < 12) R.string.time_am else R.string.time_pm)
        )
    }

    // After the message dialog, the system page for all-files access is opened for this package;
    // its result goes to PermissionResultCallback with index 1.
    fun openManageAllFilesSettings() {
        AppDialogs.showMessageResDialog(requireActivity(), R.string.app_issue_permission, false, object : AppDialogs.DialogAction {
            override fun onResult(vararg args: Any?) {
                manageFilesLauncher.launch(Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", Uri.fromParts("package", requireContext().packageName, null)))
            }
        })
    }

    // type is passed straight to DeviceUtils.hasStoragePermission. Type 1 prompts only when access
    // is missing, type 2 also needs the card's volume to be found, and any other value does
    // nothing.
    fun requestStorageAccess(type: Int) {
        when (type) {
            1 -> {
                if (!DeviceUtils.hasStoragePermission(type)) {
                    AppDialogs.showMessageResDialog(requireActivity(), R.string.antivirus_scan_storage_default_hint, false, OpenDocumentTreeCallback(this))
                }
            }
            2 -> {
                if (DeviceUtils.isSdCardAvailable() && !DeviceUtils.hasStoragePermission(type)) {
                    // The hint shows the card volume's uuid so the user can pick the right folder.
                    AppDialogs.showMessageDialog(requireActivity(), getString(R.string.antivirus_scan_storage_sdcard_hint, DeviceUtils.getStorageVolume(2)?.uuid), false, OpenDocumentTreeListener(this))
                }
            }
        }
    }

    // The order matters: the data flag is settled first because the SD card flag depends on it.
    // The system flag is then forced on whenever data is off, so at least one target stays
    // enabled. For example, if data is checked but permission was revoked, data and SD card become
    // false and system becomes true.
    fun refreshPreferenceStates() {
        Analytics.put(dataPreference!!.isChecked && hasStoragePermissions() && DeviceUtils.hasStoragePermission(1), "AntivirusScanData", "AntivirusCategory")
        val enableData = Analytics.get(false, "AntivirusScanData", "AntivirusCategory") as Boolean
        Analytics.put(sdCardPreference!!.isChecked && hasStoragePermissions() && DeviceUtils.hasStoragePermission(2) && enableData, "AntivirusScanSDCard", "AntivirusCategory")
        val enableSD = Analytics.get(false, "AntivirusScanSDCard", "AntivirusCategory") as Boolean
        Analytics.put(systemPreference!!.isChecked || !enableData, "AntivirusScanSystem", "AntivirusCategory")
        val enableSystem = Analytics.get(true, "AntivirusScanSystem", "AntivirusCategory") as Boolean
        val enableCloud = Analytics.get(true, "AntivirusScanCloud", "AntivirusCategory") as Boolean

        systemPreference!!.isChecked = enableSystem
        // Each of system and data can be toggled only while the other is on, matching the
        // cross-lock in onPreferenceChange.
        systemPreference!!.isSelectable = enableData
        dataPreference!!.isChecked = enableData
        dataPreference!!.isSelectable = enableSystem
        sdCardPreference!!.isChecked = enableSD
        val enableSDCard = enableData && DeviceUtils.isSdCardAvailable()
        sdCardPreference!!.isEnabled = enableSDCard
        // The SD card row is hidden entirely when no card volume is found.
        sdCardPreference!!.isVisible = DeviceUtils.isSdCardAvailable()
        cloudPreference!!.isChecked = enableCloud
        // The schedule summary is rebuilt only while scheduling is on, since turning it off clears
        // the summaries.
        if (scheduleOnTimePreference!!.isChecked) {
            updateScheduleSummary()
        }
        // Shows the last update check from the store, or "-" when none has been recorded.
        updatePreference!!
            .summary = getString(R.string.antivirus_scan_settings_update_last_check, Analytics.get("-", "AntivirusScanUpdateLastCheck", "AntivirusCategory"))
    }
}

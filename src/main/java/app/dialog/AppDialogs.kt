/*
 * Builds and shows the app's modal dialogs, each from a Material alert builder with
 * setCancelable(false), so back presses and outside touches do not close them. The object
 * remembers the last dialog it showed in currentDialog. Every show method clears the previous one
 * through dismissCurrentDialog, either directly or by way of showConfirmDialog, before storing the
 * new one. Results go back to the caller through the DialogAction callback, which is handed to
 * click listener classes together with a numeric kind. The message, network error and cloud scan
 * variants all funnel into showConfirmDialog with different texts, and ReleaseNoteAdapter fills a
 * RecyclerView with localized release notes.
 */
package app.dialog

import android.app.Activity
import android.app.Dialog
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.premium.databinding.DialogAboutBinding
import com.ralsavo.sd3prj.premium.databinding.DialogAnalysisResultBinding
import com.ralsavo.sd3prj.premium.databinding.DialogEmailBinding
import com.ralsavo.sd3prj.premium.databinding.DialogPasswordBinding
import com.ralsavo.sd3prj.premium.databinding.DialogScheduleBinding
import com.ralsavo.sd3prj.premium.databinding.ViewReleaseNoteBinding
import com.ralsavo.sd3prj.security.database.AppLockScheduleDao.AppLockSchedule
import com.ralsavo.sd3prj.security.view.FirstActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import w3.ReleaseNoteData.ReleaseNote
import util.Analytics
import java.util.Calendar
import java.util.Locale

object AppDialogs {
    @JvmField
    var currentDialog: Dialog? = null

    @JvmStatic
    fun dismissCurrentDialog() {
        // The isShowing check skips a dialog that a button has already closed; the field is
        // cleared in both cases, so the same dialog is never dismissed twice through it.
        if (currentDialog != null && currentDialog!!.isShowing) {
            currentDialog!!.dismiss()
        }
        currentDialog = null
    }

    @JvmStatic
    fun showCloudScanDialog(activity: FragmentActivity, listener: DialogAction?) {
        // Agree becomes the positive button and disagree the negative one, so both answers reach
        // listener through showConfirmDialog's click listeners.
        showConfirmDialog(
            activity,
            activity.getString(R.string.antivirus_scan_settings_cloud_scan_agree),
            activity.getString(R.string.general_agree),
            activity.getString(R.string.general_disagree),
            listener
        )
    }

    @JvmStatic
    fun showAboutDialog(activity: Activity) {
        dismissCurrentDialog()
        val binding = DialogAboutBinding.inflate(
            LayoutInflater.from(activity)
        )
        // A long press on the title goes to LogExportLongClickListener with kind 0.
        binding.tvTitle.setOnLongClickListener(LogExportLongClickListener(activity, 0))
        binding.tvCopyright.text = activity.getString(
            R.string.app_about_copyright,
            Calendar.getInstance()[Calendar.YEAR].toString()
        )
        binding.tvVersion.text = "v5.1.0-1021 (" + activity.getString(R.string.app_brand) + " pro)"
        // Support clickable links in policy text.
        binding.tvPolicy.movementMethod = LinkMovementMethod.getInstance()
        binding.tvContactFet.movementMethod = LinkMovementMethod.getInstance()
        binding.tvContactFet.visibility = if ("premium" == "partner") View.VISIBLE else View.GONE
        // The OK button has a null listener, so pressing it only closes the dialog.
        currentDialog = MaterialAlertDialogBuilder(activity)
            .setCancelable(false)
            .setView(binding.root)
            .setPositiveButton(R.string.general_ok, null)
            .create()
        currentDialog!!.show()
    }

    @JvmStatic
    fun showAnalysisResultDialog(
        activity: FragmentActivity,
        @DrawableRes icon: Int,
        @StringRes title: Int,
        @StringRes message: Int,
        listener: DialogAction?
    ) {
        val binding = DialogAnalysisResultBinding.inflate(
            LayoutInflater.from(activity)
        )
        // The dialog has no builder buttons and cannot be cancelled, so the close icon and the fix
        // button are the controls the layout gives for leaving it.
        binding.ivClose.setOnClickListener(DismissDialogClickListener())
        binding.ivIcon.setImageResource(icon)
        binding.tvTitle.setText(title)
        binding.tvDesc.setText(message)
        // The fix button reports through DialogClickListener with kind 0 and the caller's
        // listener.
        binding.bFix.setOnClickListener(DialogClickListener(0, listener))
        dismissCurrentDialog()
        currentDialog = MaterialAlertDialogBuilder(activity)
            .setCancelable(false)
            .setView(binding.root)
            .create()
        currentDialog!!.show()
    }

    @JvmStatic
    fun showConfirmDialog(
        activity: Activity,
        message: String,
        positiveButton: String,
        negativeButton: String?,
        listener: DialogAction?
    ) {
        dismissCurrentDialog()
        // The positive button always uses CallbackClickListener with kind 1; the builder closes
        // the dialog after either button's listener runs.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setCancelable(false)
            .setMessage(message)
            .setPositiveButton(
                positiveButton,
                CallbackClickListener(listener, 1)
            )
        // A null or empty negative text gives a single-button dialog; showMessageDialog relies on
        // this for its OK-only form.
        if (!negativeButton.isNullOrEmpty()) {
            dialog
                .setNegativeButton(
                    negativeButton,
                    SafeBrowsingClickListener(listener, 1)
                )
        }
        currentDialog = dialog.create()
        currentDialog!!.show()
    }

    @JvmStatic
    fun showMessageResDialog(
        activity: Activity,
        @StringRes message: Int,
        showNegative: Boolean,
        listener: DialogAction?
    ) {
        // Resolves the string resource to text and delegates, so both message entry points share
        // one path.
        val m = activity.getString(message)
        showMessageDialog(
            activity,
            m,
            showNegative,
            listener
        )
    }

    @JvmStatic
    fun showMessageDialog(
        activity: Activity,
        message: String,
        showNegative: Boolean,
        listener: DialogAction?
    ) {
        // OK is always the positive text; the Cancel text is passed only when showNegative is
        // true, otherwise null drops the negative button.
        showConfirmDialog(
            activity,
            message,
            activity.getString(R.string.general_ok),
            if (showNegative) {
                activity.getString(R.string.general_cancel)
            } else {
                null
            },
            listener
        )
    }

    @JvmStatic
    fun showNetworkErrorDialog(activity: Activity, listener: DialogAction?) {
        // Retry is the positive answer and Close the negative one.
        showConfirmDialog(
            activity,
            activity.getString(R.string.app_issue_network),
            activity.getString(R.string.general_retry),
            activity.getString(R.string.general_close),
            listener
        )
    }

    @JvmStatic
    fun showPasswordDialog(
        activity: Activity,
        isSetup: Boolean,
        listener: DialogAction?
    ) {
        val binding = DialogPasswordBinding.inflate(
            LayoutInflater.from(activity)
        )
        // isSetup chooses between setting a new password and verifying an existing one; setup also
        // shows the confirm field and a hint on the first field.
        binding.tvTitle.text = activity.getString(
            if (isSetup) R.string.app_security_password else R.string.app_security_password_verify
        )
        binding.etPassword.hint = if (isSetup) activity.getString(R.string.app_security_password_new) else ""
        binding.etConfirm.visibility = if (isSetup) View.VISIBLE else View.GONE
        dismissCurrentDialog()
        val dialog = MaterialAlertDialogBuilder(activity)
            .setCancelable(false)
            .setView(binding.root)
            .setPositiveButton(R.string.general_ok, null)
            .setNegativeButton(R.string.general_cancel, null)
            .create()
        currentDialog = dialog
        dialog.show()
        // Set after show() so the click does not dismiss the dialog automatically.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)!!.setOnClickListener(
            PasswordClickListener(binding, isSetup, activity, listener)
        )
    }

    @JvmStatic
    fun showScheduleDialog(
        activity: FragmentActivity?,
        schedule: AppLockSchedule,
        listener: DialogAction?
    ) {
        dismissCurrentDialog()
        val scheduleBinding = DialogScheduleBinding.inflate(
            LayoutInflater.from(activity)
        )
        // The weekday array needs at least seven entries, in the same order as weekdayArray,
        // starting with Sunday at index 0.
        val weekdays = activity!!.resources.getStringArray(R.array.Week_Abbr2)
        // dayStates[i] records whether day i (0 = Sunday up to 6 = Saturday) is selected; the same
        // array goes to every day's ActionClickListener and to ScheduleSaveListener, so toggles
        // made in the dialog are what Save receives.
        val dayStates = arrayOf(false, false, false, false, false, false, false)
        val weekdayArray = arrayOf<AppCompatTextView?>(
            scheduleBinding.tvSun,
            scheduleBinding.tvMon,
            scheduleBinding.tvTue,
            scheduleBinding.tvWed,
            scheduleBinding.tvThu,
            scheduleBinding.tvFri,
            scheduleBinding.tvSat
        )
        for (day in weekdayArray.indices) {
            weekdayArray[day]!!.text = weekdays[day]
            // The tag stores the day index on the view itself.
            weekdayArray[day]!!.tag = day
            weekdayArray[day]!!.setOnClickListener(
                ActionClickListener(dayStates, activity)
            )
            // schedule.days holds day indexes; a selected day starts blue with white text, and any
            // other day starts gray.
            if (schedule.days!!.contains(day)) {
                dayStates[day] = true
                weekdayArray[day]!!.setBackgroundResource(R.drawable.ic_circle_blue)
                weekdayArray[day]!!.setTextColor(ContextCompat.getColor(activity, R.color.white))
            } else {
                dayStates[day] = false
                weekdayArray[day]!!.setBackgroundResource(R.drawable.ic_circle_gray)
                weekdayArray[day]!!.setTextColor(ContextCompat.getColor(activity, R.color.gray))
            }
        }
        // One DialogClickListener with kind 1 serves both the start and end time fields.
        val timeClickListener = DialogClickListener(1, activity)
        // from is split as minutes past midnight: 810 gives hour 13 and minute 30, shown as "1:30"
        // plus the PM text, while 0 gives "12:00" plus the AM text.
        val hour = schedule.from!! / 60
        val minute = schedule.from!! % 60
        // Hours 0 and 12 show as 12; hours 12 to 23 take the PM text.
        val fromHour = String.format(Locale.getDefault(), "%d:%02d %s", if (hour % 12 == 0) 12 else hour % 12, minute, activity.getString(if (hour >= 12) R.string.time_pm else R.string.time_am))
        scheduleBinding.tvFromValue.text = fromHour
        scheduleBinding.tvFromValue.setOnClickListener(timeClickListener)
        val endHour = schedule.to!! / 60
        val endMinute = schedule.to!! % 60
        // The end time is formatted the same way, so to = 1439 shows "11:59" plus the PM text.
        val toHour = String.format(Locale.getDefault(), "%d:%02d %s", if (endHour % 12 == 0) 12 else endHour % 12, endMinute, activity.getString(if (endHour >= 12) R.string.time_pm else R.string.time_am))
        scheduleBinding.tvToValue.text = toHour
        scheduleBinding.tvToValue.setOnClickListener(timeClickListener)
        // Save passes the binding, dayStates and the original schedule to ScheduleSaveListener;
        // Cancel only closes the dialog.
        currentDialog = MaterialAlertDialogBuilder(activity)
            .setCancelable(false)
            .setTitle(R.string.privacymanager_applock_schedule_list_title)
            .setView(scheduleBinding.root)
            .setPositiveButton(
                R.string.general_save,
                ScheduleSaveListener(scheduleBinding, activity, dayStates, schedule, listener)
            )
            .setNegativeButton(R.string.general_cancel, null)
            .create()
        currentDialog!!.show()
    }

    /**
     * OK saves a valid address (MultiClickListener kind 0); the delete button clears the saved
     * one (SafeBrowsingClickListener kind 0). Both then call listener with no value.
     */
    @JvmStatic
    fun showEmailDialog(listener: DialogAction?, activity: Activity) {
        dismissCurrentDialog()
        val binding = DialogEmailBinding.inflate(LayoutInflater.from(activity))
        // The field is prefilled with whatever Analytics.get returns for these keys; the nullable
        // cast lets a null value leave the field empty.
        binding.etEmail.setText(Analytics.get("", "SafeBrowsingUrlFilterEmail", "SafeBrowsingCategory") as String?)
        val dialog = MaterialAlertDialogBuilder(activity)
            .setCancelable(false)
            .setView(binding.root)
            .setPositiveButton(R.string.general_ok, null)
            .setNegativeButton(R.string.general_cancel, null)
            .setNeutralButton(R.string.general_delete, SafeBrowsingClickListener(listener, 0))
            .create()
        currentDialog = dialog
        dialog.show()
        // Set after show() so an invalid address keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)!!.setOnClickListener(
            MultiClickListener(binding, activity, listener, 0)
        )
    }

    /**
     * As a fun interface it accepts a lambda; the vararg lets each dialog report any number of
     * values, including none.
     */
    fun interface DialogAction {
        fun onResult(vararg args: Any?)
    }

    class ReleaseNoteAdapter(activity: FirstActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The activity is kept only as an Activity, which is all the inflater needs.
         */
        val activity: Activity = activity
        /**
         * notes is a public mutable list that callers fill; nothing here notifies the adapter when
         * it changes.
         */
        val notes = ArrayList<ReleaseNote>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ReleaseNoteViewHolder(
                ViewReleaseNoteBinding.inflate(
                    LayoutInflater.from(activity),
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder creates nothing but ReleaseNoteViewHolder.
            val notesHolder = holder as ReleaseNoteViewHolder
            // Fall back to the "default" entry when the device language has no text.
            notesHolder.binding.tvTitle.text = notes[position].titles[if (notes[position].titles.containsKey(Locale.getDefault().language)) Locale.getDefault().language else "default"]
            // If a note has neither the device language code nor "default", the lookup yields null
            // and the message view shows empty text.
            notesHolder.binding.tvMessage.text = notes[position].messages[if (notes[position].messages.containsKey(Locale.getDefault().language)) Locale.getDefault().language else "default"]
        }

        override fun getItemCount(): Int {
            return notes.size
        }

        inner class ReleaseNoteViewHolder(val binding: ViewReleaseNoteBinding) : RecyclerView.ViewHolder(
            binding.root
        )
    }
}

// The password dialog's two fields
private val DialogPasswordBinding.etPassword get() = passwordInput
/**
 * These extension properties let the code above refer to the binding's passwordInput and
 * confirmInput fields by shorter names.
 */
private val DialogPasswordBinding.etConfirm get() = confirmInput

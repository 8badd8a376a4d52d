/*
 * Runs the system analysis screen as a suspend extension on SystemAnalysisFragment. It first
 * resets five check rows (screen lock, root, developer options, device admins and unknown-source
 * installs) to a loading state, then counts the ring from 0 to 100 percent. After that it runs
 * each check in turn and fills in that row's status text and pass or fail icon. The private
 * binding getters at the end give the generated view fields row names, and the fragment's binding
 * must be set when a run starts.
 */
package app.ui

import android.view.View
import app.ui.SystemAnalysisFragment.Companion.countDeviceAdmins
import app.ui.SystemAnalysisFragment.Companion.isScreenLockEnabled
import com.ralsavo.sd3prj.premium.databinding.ViewSystemAnalysisMainBinding
import logger.Logger
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

internal suspend fun SystemAnalysisFragment.runAnalysis() {
    // The rows of the view this run started on
    val binding = this.binding!!
    // All five rows get a hidden icon, a visible loading ring, their default text and no click
    // handling, so a rerun clears the previous run's results before counting again.
    binding.screenIcon.visibility = View.INVISIBLE
    binding.rootIcon.visibility = View.INVISIBLE
    binding.developerIcon.visibility = View.INVISIBLE
    binding.administratorIcon.visibility = View.INVISIBLE
    binding.unknownIcon.visibility = View.INVISIBLE

    binding.screenLoading.visibility = View.VISIBLE
    binding.rootLoading.visibility = View.VISIBLE
    binding.developerLoading.visibility = View.VISIBLE
    binding.administratorLoading.visibility = View.VISIBLE
    binding.unknownLoading.visibility = View.VISIBLE


    binding.screenStatus.setText(R.string.privacymanager_systemanalysis_item_screen_status_default)
    binding.rootStatus.setText(R.string.privacymanager_systemanalysis_item_root_status_default)
    binding.developerStatus.setText(R.string.privacymanager_systemanalysis_item_developer_status_default)
    binding.administratorStatus.setText(R.string.privacymanager_systemanalysis_item_administrator_status_default)
    binding.unknownStatus.setText(R.string.privacymanager_systemanalysis_item_unknown_status_default)

    // Rows stay unclickable while the checks run; at the end, only the rows whose check failed
    // become clickable.
    binding.screenItem.isClickable = false
    binding.rootItem.isClickable = false
    binding.developerItem.isClickable = false
    binding.administratorItem.isClickable = false
    binding.unknownItem.isClickable = false

    // The ring runs from 0 to a maximum of 100, matching the 0..100 loop below.
    binding.circularProgressBar.progress = 0F
    binding.circularProgressBar.progressMax = 100F
    try {
        // Count from 0 to 100 percent before showing the results
        for (i in 0..100) {
            // %2d pads to at least two characters, so 5 shows as " 5%", while 100 needs three and
            // shows as "100%".
            binding.progressText.text = String.format(
                Locale.getDefault(),
                "%2d%%",
                i
            )
            binding.circularProgressBar.setProgressWithAnimation(i.toFloat(), 30)
            // Sleeping inside Dispatchers.IO suspends this coroutine instead of blocking the main
            // thread. The 101 steps of 30 ms give about three seconds of counting, and each step
            // uses the same 30 as the animation length above.
            withContext(Dispatchers.IO) {Thread.sleep(30)}
        }

        // These variables are reused across the checks, so each check overwrites what the previous
        // one set; any value needed later is copied into a val.
        var detected: Boolean
        var notDetected: Boolean
        var adminCount: Int

        // For the screen lock, detected means a lock is set, so here detected is the passing case,
        // the reverse of the checks below.
        detected = isScreenLockEnabled()
        notDetected = detected.not()
        // This is saved because notDetected is overwritten by later checks; it is true when no
        // screen lock is set.
        val screenLockFail = notDetected
        binding.screenStatus.setText(if(detected) R.string.privacymanager_systemanalysis_item_screen_status_pass else R.string.privacymanager_systemanalysis_item_screen_status_fail)
        binding.screenLoading.visibility = View.INVISIBLE
        binding.screenIcon.visibility = View.VISIBLE
        binding.screenIcon.setImageResource(if(notDetected) R.drawable.ic_fail else R.drawable.ic_pass)

        // Here detected holds true when the device is rooted, which is the failing case.
        detected = isRootedDevice()
        notDetected = detected.not()
        val rootedFlag = detected
        Logger.debug("isRooted = $detected")
        binding.rootStatus.setText(if(detected) R.string.privacymanager_systemanalysis_item_root_status_fail else R.string.privacymanager_systemanalysis_item_root_status_pass)
        binding.rootLoading.visibility = View.INVISIBLE
        binding.rootIcon.visibility = View.VISIBLE
        binding.rootIcon.setImageResource(if(detected) R.drawable.ic_fail else R.drawable.ic_pass)

        // Developer options and, further down, unknown installs follow the root pattern, where a
        // true result from the check means fail.
        detected = isDeveloperOptionsEnabled(LCApplication.getInstance())
        notDetected = detected.not()
        val developerFlag = detected
        Logger.debug("isDeveloperOptions = $detected")
        binding.developerStatus.setText(if(detected) R.string.privacymanager_systemanalysis_item_developer_status_fail else R.string.privacymanager_systemanalysis_item_developer_status_pass)
        binding.developerLoading.visibility = View.INVISIBLE
        binding.developerIcon.visibility = View.VISIBLE
        binding.developerIcon.setImageResource(if(detected) R.drawable.ic_fail else R.drawable.ic_pass)

        // detected is true when at least one device admin is active. For example, a count of 2
        // makes the plural resource pick its form for 2 and formats 2 into it, while 0 shows the
        // pass string.
        adminCount = countDeviceAdmins()
        detected = (adminCount > 0)
        notDetected = detected.not()
        binding.administratorStatus.text = if (detected) resources.getQuantityString(R.plurals.privacymanager_systemanalysis_item_administrator_status_fail, adminCount, adminCount) else this.getString(R.string.privacymanager_systemanalysis_item_administrator_status_pass)
        binding.administratorLoading.visibility = View.INVISIBLE
        binding.administratorIcon.visibility = View.VISIBLE
        binding.administratorIcon.setImageResource(if(detected) R.drawable.ic_fail else R.drawable.ic_pass)

        detected = isInstallUnknownApps(LCApplication.getInstance())
        notDetected = detected.not()
        Logger.debug("isUnknownInstall = $detected")
        binding.unknownStatus.setText(if(detected) R.string.privacymanager_systemanalysis_item_unknown_status_fail else R.string.privacymanager_systemanalysis_item_unknown_status_pass)
        binding.unknownLoading.visibility = View.INVISIBLE
        binding.unknownIcon.visibility = View.VISIBLE
        // notDetected is true when unknown installs are off, so it maps to ic_pass.
        binding.unknownIcon.setImageResource(if(notDetected) R.drawable.ic_pass else R.drawable.ic_fail)

        // Each row becomes clickable exactly when its check failed: no screen lock, a rooted
        // device, developer options on, any device admins, or unknown installs allowed.
        binding.screenItem.isClickable = screenLockFail
        binding.rootItem.isClickable = rootedFlag
        binding.developerItem.isClickable = developerFlag
        binding.administratorItem.isClickable = adminCount > 0
        // detected still holds the unknown-apps result from above.
        binding.unknownItem.isClickable = detected

        // The ring is already at 100 after the loop; this call animates it to progressMax with a
        // 1000 duration, and the percentage text then gives way to the reanalysis label.
        binding.circularProgressBar.setProgressWithAnimation(binding.circularProgressBar.progressMax, 1000)
        binding.progressText.text = getString(R.string.general_reanalysis)
    } catch(e: Exception) {
        // Any exception from the checks or view updates is only printed, so rows not reached yet
        // keep their loading ring and default text.
        e.printStackTrace()
    }
}

// Each row's status icon, ring, status text and layout, and the percentage text in the ring
private val ViewSystemAnalysisMainBinding.screenIcon get() = ivScreenStatus
/**
 * These getters only alias binding fields, so renaming a view in the layout means changing just
 * the matching line here.
 */
private val ViewSystemAnalysisMainBinding.screenLoading get() = cScreenStatus
private val ViewSystemAnalysisMainBinding.screenStatus get() = tvScreenStatus
private val ViewSystemAnalysisMainBinding.screenItem get() = clScreen
private val ViewSystemAnalysisMainBinding.rootIcon get() = ivRootStatus
private val ViewSystemAnalysisMainBinding.rootLoading get() = cRootStatus
private val ViewSystemAnalysisMainBinding.rootStatus get() = tvRootStatus
private val ViewSystemAnalysisMainBinding.rootItem get() = clRoot
private val ViewSystemAnalysisMainBinding.developerIcon get() = ivDeveloperStatus
private val ViewSystemAnalysisMainBinding.developerLoading get() = cDeveloperStatus
private val ViewSystemAnalysisMainBinding.developerStatus get() = tvDeveloperStatus
private val ViewSystemAnalysisMainBinding.developerItem get() = clDeveloper
private val ViewSystemAnalysisMainBinding.administratorIcon get() = ivAdministratorStatus
private val ViewSystemAnalysisMainBinding.administratorLoading get() = cAdministratorStatus
private val ViewSystemAnalysisMainBinding.administratorStatus get() = tvAdministratorStatus
private val ViewSystemAnalysisMainBinding.administratorItem get() = clAdministrator
private val ViewSystemAnalysisMainBinding.unknownIcon get() = ivUnknownStatus
private val ViewSystemAnalysisMainBinding.unknownLoading get() = cUnknownStatus
private val ViewSystemAnalysisMainBinding.unknownStatus get() = tvUnknownStatus
private val ViewSystemAnalysisMainBinding.unknownItem get() = clUnknown
/**
 * progressText is the text inside the ring, showing the percentage during the count and the
 * reanalysis label afterwards.
 */
private val ViewSystemAnalysisMainBinding.progressText get() = tvStatus

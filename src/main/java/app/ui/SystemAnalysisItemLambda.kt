/*
 * Routes a tap on a system analysis row by the tapped view's id. The analysis row launches the
 * fragment's analysis in its lifecycle scope on the main dispatcher, so that work is cancelled
 * when the fragment's lifecycle is destroyed. Every other known row opens an analysis result
 * dialog with its own icon, title, description and a callback for that item's follow-up. A null
 * view or an unlisted id does nothing.
 */
package app.ui

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.dialog.AppDialogs
import com.ralsavo.sd3prj.premium.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SystemAnalysisItemLambda(
    private val view: View?,
    private val fragment: SystemAnalysisFragment
) : () -> Unit {
    override fun invoke() {
        // A null view gives a null id here, which matches no branch, so the when ends without
        // effect.
        when (view?.id) {
            R.id.cl_analysis -> fragment.lifecycleScope.launch(Dispatchers.Main) {
                runSystemAnalysis(fragment)
            }
            // The remaining four rows share this call shape; only the drawable, strings and
            // callback differ.
            R.id.cl_screen -> AppDialogs.showAnalysisResultDialog(
                fragment.requireActivity(),
                R.drawable.ic_system_screen,
                R.string.privacymanager_systemanalysis_item_screen_title,
                R.string.privacymanager_systemanalysis_item_screen_description,
                SecuritySettingsCallback(fragment)
            )
            R.id.cl_root -> AppDialogs.showAnalysisResultDialog(
                fragment.requireActivity(),
                R.drawable.ic_system_root,
                R.string.privacymanager_systemanalysis_item_root_title,
                R.string.privacymanager_systemanalysis_item_root_description,
                RootCheckCallback(fragment)
            )
            R.id.cl_developer -> AppDialogs.showAnalysisResultDialog(
                fragment.requireActivity(),
                R.drawable.ic_system_developer,
                R.string.privacymanager_systemanalysis_item_developer_title,
                R.string.privacymanager_systemanalysis_item_developer_description,
                DevSettingsOpener(fragment)
            )
            R.id.cl_administrator -> AppDialogs.showAnalysisResultDialog(
                fragment.requireActivity(),
                R.drawable.ic_system_admin,
                R.string.privacymanager_systemanalysis_item_administrator_title,
                R.string.privacymanager_systemanalysis_item_administrator_description,
                DeviceAdminCallback(fragment)
            )
            // Below API level O, UnknownSourcesCallback opens nothing, so this dialog's action
            // then has no effect.
            R.id.cl_unknown -> AppDialogs.showAnalysisResultDialog(
                fragment.requireActivity(),
                R.drawable.ic_system_unknown,
                R.string.privacymanager_systemanalysis_item_unknown_title,
                R.string.privacymanager_systemanalysis_item_unknown_description,
                UnknownSourcesCallback(fragment)
            )
        }
    }
}

// The analysis the first row starts
private suspend fun runSystemAnalysis(fragment: SystemAnalysisFragment) = fragment.runAnalysis()

package app.ui

import android.view.View
import app.license.License

suspend fun MainFetActivity.optionsProgress() {
    binding.progressBar.visibility = View.VISIBLE
    // The license is refreshed first so refreshStatus sees the new state.
    License.refreshWithFET()
    refreshStatus()
    binding.progressBar.visibility = View.GONE
}

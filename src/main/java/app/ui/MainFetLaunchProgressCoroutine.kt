package app.ui

import android.view.View
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.premium.databinding.ActivityMainBinding
import app.license.License
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

suspend fun MainFetActivity.launchProgress() {
    binding.progressBar.visibility = View.VISIBLE
    // The license is refreshed first so refreshStatus sees the new state.
    License.refreshWithFET()
    refreshStatus()
    binding.progressBar.visibility = View.GONE
}

// The activity's views, bound from its content.
private val MainFetActivity.binding get() = ActivityMainBinding.bind(findViewById(R.id.drawer_layout))

/** The refresh above as a coroutine block, the form launched from Java. */
class MainFetLaunchProgressCoroutine(private val activity: MainFetActivity, continuation: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.launchProgress()
}

package app.ui

import androidx.lifecycle.lifecycleScope
import com.ralsavo.sd3prj.security.view.FirstActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Passes an int state, together with the shared IntRef, to CameraStateHolder.
 */
class FirstActivityIntHandler(
    private val activity: FirstActivity, private val onResult: Ref.IntRef) : (Int) -> Unit {
    override fun invoke(state: Int) {
        // Runs on the main thread in the activity's scope and is cancelled when the activity is
        // destroyed.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            CameraStateHolder(state, onResult, activity).run()
        }
    }
}

// The progress bar's update under the name this file uses
private fun CameraStateHolder(progress: Int, lastProgress: Ref.IntRef, activity: FirstActivity) =
    UpdateProgressCoroutine(progress, lastProgress, activity)

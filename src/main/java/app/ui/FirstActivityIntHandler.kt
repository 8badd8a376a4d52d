/*
 * Adapts an (Int) -> Unit callback to coroutines: each invoke launches a separate coroutine on the
 * main thread in the activity's lifecycle scope, which cancels it once the activity is destroyed.
 */
package app.ui

import androidx.lifecycle.lifecycleScope
import com.ralsavo.sd3prj.security.view.FirstActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Passes an int progress, together with the shared IntRef, to UpdateProgressCoroutine.
 */
class FirstActivityIntHandler(
    private val activity: FirstActivity, private val lastProgress: Ref.IntRef) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            UpdateProgressCoroutine(progress, lastProgress, activity).run()
        }
    }
}

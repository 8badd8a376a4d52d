package app.ui

import com.ralsavo.sd3prj.security.view.FirstActivity
import kotlin.jvm.internal.Ref

class UpdateProgressCoroutine(
    val progress: Int,
    val lastProgress: Ref.IntRef,
    val activity: FirstActivity
) {
    /**
     * lastProgress is a mutable box, so the stored value is seen by every holder of the same Ref.
     * binding must be non-null here.
     */
    fun update() {
        // should we update progress?
        if (progress != lastProgress.element) {
            // show the new progress
            activity.binding!!.pbUpdate.progress = progress

            // remember the last shown progress
            lastProgress.element = progress
        }
    }

    fun run() = update()
}

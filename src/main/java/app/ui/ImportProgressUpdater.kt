/*
 * Pushes import progress onto the contacts fragment's circular bar and its percentage label. Both
 * values are held in FloatRef holders, and the Int constructor wraps its arguments in new holders.
 */
package app.ui

import java.util.Locale
import kotlin.jvm.internal.Ref.FloatRef

class ImportProgressUpdater(
    private val fragment: ContactsMainFragment,
    private val maxProgress: FloatRef,
    private val progress: FloatRef
) {
    constructor(fragment: ContactsMainFragment, maxProgress: Int, progress: Int) : this(
        fragment,
        FloatRef().apply { element = maxProgress.toFloat() },
        FloatRef().apply { element = progress.toFloat() }
    )

    fun update() {
        // Callers run on a worker thread; the views change on the main thread.
        fragment.view?.post {
            fragment.binding!!.let {
                it.circularProgressBar.progressMax = maxProgress.element

                it.circularProgressBar.setProgressWithAnimation(
                    progress.element,
                    500L
                )
                // The percentage is progress over the bar maximum. 50 of 200 gives 25 and shows
                // "25%", and the %2d width pads a single digit, so 5 shows " 5%".
                it.tvProgress.text =
                    String.format(
                        Locale.getDefault(),
                        "%2d%%",
                        (progress.element / it.circularProgressBar.progressMax * 100).toInt()
                    )
            }
        }
    }
}

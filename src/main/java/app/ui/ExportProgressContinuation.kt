package app.ui

import android.widget.TextView
import java.util.Locale

/** Shows the export progress of [exportedCount] out of [maxProgress] contacts, as a bar and as a percentage. */
fun updateExportProgress(fragment: ContactsMainFragment, maxProgress: Int, exportedCount: Int) {
    // Callers run on a worker thread; the views change on the main thread.
    fragment.view?.post {
        fragment.binding.circularProgressBar.progressMax = maxProgress.toFloat()

        // Animates to the new count over 500 ms.
        fragment.binding.circularProgressBar.setProgressWithAnimation(exportedCount.toFloat(), 500L)

        val tvProgressText: TextView = fragment.binding.progressText
        // The percentage uses progressMax set above. For example, 3 of 12 gives 25, and "%2d" pads 5
        // to " 5%".
        val formattedText = String.format(
            Locale.getDefault(),
            "%2d%%",
            (exportedCount.toFloat() / fragment.binding.circularProgressBar.progressMax * 100).toInt()
        )
        tvProgressText.text = formattedText
    }
}

fun ExportProgressContinuation(fragment: ContactsMainFragment, maxProgress: Int, exportedCount: Int) =
    updateExportProgress(fragment, maxProgress, exportedCount)

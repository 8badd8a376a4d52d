package app.ui

import kotlin.jvm.internal.Ref

class WriteFileProgressCoroutine(
    val fragment: EncryptionBrowserFragment,
    val progress: Ref.IntRef,
    val fileLength: Int
) {
    operator fun invoke() {
        // Percent of the file written, e.g. 512 of 2048 gives 25.
        fragment.setProgressValue(
            value = ((progress.element.toDouble() / fileLength) * 100).toInt()
        )
    }
}

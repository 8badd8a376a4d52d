/*
 * Reports write progress to the fragment as a whole percentage of fileLength.
 */
package app.ui

import kotlin.jvm.internal.Ref

class WriteFileProgressCoroutine(
    val fragment: EncryptionBrowserFragment,
    val progress: Ref.IntRef,
    val fileLength: Int
) {
    constructor(fragment: EncryptionBrowserFragment, progress: Int, fileLength: Int) :
        this(fragment, Ref.IntRef().apply { element = progress }, fileLength)

    operator fun invoke() {
        // The percentage is truncated toward zero, so 250 of 1000 gives 25. With fileLength 0, the
        // result becomes 0 or Int.MAX_VALUE.
        fragment.setProgressValue(
            ((progress.element.toDouble() / fileLength) * 100).toInt()
        )
    }
}

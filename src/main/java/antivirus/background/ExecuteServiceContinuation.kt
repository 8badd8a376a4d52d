/*
 * Holds the suspended state of AvScanService.executeService, and the file-level suppression lets
 * it subclass the library-internal ContinuationImpl. On resume, invokeSuspend stores the result,
 * sets the sign bit of label (so step 2 becomes Int.MIN_VALUE or 2), and calls executeService
 * again with a null intent and this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package antivirus.background

import android.content.Intent
import com.ralsavo.sd3prj.security.service.AvScanService
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ExecuteServiceContinuation(
        private val service: AvScanService,
        completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var savedState: Any? = null
    var intent: Intent? = null
    var scope: kb.b_2? = null
    var result: Any? = null
    var label: Int = 0

    final override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return service.executeService(null, this)
    }
}

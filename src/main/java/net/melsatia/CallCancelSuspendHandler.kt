/*
 * Does the same as CallCancelHandler, cancelling the Retrofit call on coroutine cancellation, but
 * allows a nullable result type R.
 */
package net.melsatia

import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call

class CallCancelSuspendHandler<in R>(val continuation: CancellableContinuation<R>, val call: Call<Any>) :
    Function1<Throwable?, Unit> {
    override fun invoke(cause: Throwable?) {
        if (continuation.isCancelled)
            call.cancel()
    }
}

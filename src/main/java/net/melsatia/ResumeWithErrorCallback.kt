package net.melsatia

import kotlinx.coroutines.CancellableContinuation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import kotlin.coroutines.resumeWithException

class ResumeWithErrorCallback(private val continuation: CancellableContinuation<Any>) : Callback<Any> {
    override fun onFailure(call: Call<Any>, t: Throwable) {
        continuation.resumeWithException(t)
    }

    /**
     * Invoked for a received HTTP response.
     *
     *
     * Note: An HTTP response may still indicate an application-level failure such as a 404 or 500.
     * Call [Response.isSuccessful] to determine if the response indicates success.
     */
    override fun onResponse(call: Call<Any>, response: Response<Any>) {
        // A non-2xx response becomes an HttpException. A 2xx response with a null body throws
        // NullPointerException at body()!!.
        // runCatching passes that exception to the waiting caller instead of leaving it suspended.
        if (response.isSuccessful) {
            continuation.resumeWith(runCatching { response.body()!! })
        } else {
            continuation.resumeWithException(HttpException(response))
        }
    }
}

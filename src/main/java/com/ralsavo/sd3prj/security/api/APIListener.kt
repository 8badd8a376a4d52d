package com.ralsavo.sd3prj.security.api

/**
 * Progress of a cloud call: APIService.getSignature calls it with (AvResult, percent done).
 */
fun interface APIListener {
    fun onResult(vararg args: Any?)
}

/*
 * Declares a Retrofit interface for one JSON POST that sends a batch of file descriptions for a
 * device and gets back a list of results. AvRequest entries are wrapped in AvRequestData as the
 * body. The reply is a Response wrapping AvResponseData, whose AvResponse items carry an id, an
 * optional name and two integer fields.
 */
package com.ralsavo.sd3prj.security.sdk.api

import retrofit2.http.POST
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.Path

interface APIRetrofit
{
    data class AvRequest(
        val id: Int,
        val sha1: String?,
        val dexsha1: String?,
        val sigsha1: String?,
        val pgkname: String?,
        val fname: String,
        val ftype: Int,
        val fsize: Long,
        val app: String?,
        val src: String
    )

    data class AvRequestData(val data: Array<AvRequest>)
    {
        // Compare by array contents rather than by reference
        override fun equals(other: Any?): Boolean
        {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as AvRequestData

            // contentEquals compares element by element using each entry's own equals, so order
            // matters: [a, b] and [b, a] are not equal.
            if (!data.contentEquals(other.data)) return false

            return true
        }

        override fun hashCode(): Int
        {
            // Matches equals, so bodies with equal contents give equal hash codes.
            return data.contentHashCode()
        }
    }

    data class AvResponse(
        val id: Int,
        val vname: String?,
        val sens: Int,
        val sev: Int
    )

    data class AvResponseData(
        val data: Array<AvResponse>
    )
    {
        // Compare by array contents rather than by reference
        override fun equals(other: Any?): Boolean
        {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as AvResponseData

            if (!data.contentEquals(other.data)) return false

            return true
        }

        override fun hashCode(): Int
        {
            return data.contentHashCode()
        }
    }

    // deviceSSN fills the path segment. The raw Response is returned, so callers must check the
    // status and a body that may be null.
    @Headers("Content-Type: application/json")
    @POST("/cas_api/v2/users/{deviceSSN}/queries")
    suspend fun getCASResult(
        @Path("deviceSSN") deviceSSN: String,
        @Body body: AvRequestData
    ): Response<AvResponseData>
}

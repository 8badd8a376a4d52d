/*
 * Sends a batch of scan requests to a cloud endpoint and turns the replies into per-file scan
 * results. getCASResult first turns the request into a JSON string. It builds a new Retrofit
 * client around an interceptor made from that exact string, and interceptRequest hashes and signs
 * that string into the request headers. Retrofit's converter and the manual serialization both use
 * Gson with HTML escaping off, so the body sent should match the body that was signed.
 */
package com.ralsavo.sd3prj.security.sdk.api

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.SparseArray
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.ralsavo.sd3prj.security.api.ApiCall
import com.ralsavo.sd3prj.security.api.Cloud
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import av.scan.AvScanFile
import av.scan.AvScanResult
import av.scan.AvScanType

class APIService(private val clientId: String, private val clientSecret: String, private val deviceSSN: String) {
    /**
     * Interceptors run in the order added, so the logging one sees the request before the caller's
     * interceptor changes it.
     */
    fun getAvScanAPIRetrofit(interceptor: Interceptor): APIRetrofit {
        val httpBuilder = OkHttpClient.Builder()
        httpBuilder.connectTimeout(5L, TimeUnit.SECONDS)
        httpBuilder.readTimeout(15L, TimeUnit.SECONDS)
        httpBuilder.interceptors().add(getLoggingInterceptor())
        httpBuilder.interceptors().add(interceptor)

        val builder = Retrofit.Builder()
        // With HTML escaping off, characters such as <, > and = stay literal, like the JSON string
        // hashed in getCASResult.
        val gson = GsonBuilder().disableHtmlEscaping().create()
        builder.addConverterFactory(GsonConverterFactory.create(gson))

        builder.client(httpBuilder.build())
        builder.baseUrl(Cloud.url("https://api.avscan.example"))
        val retrofit = builder.build()
        return retrofit.create(APIRetrofit::class.java)
    }

    private fun getLoggingInterceptor(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                Log.d("APIService", message)
            }
        })
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        return interceptor
    }

    private fun getRequestInterceptor(requestString: String): Interceptor = ApiCall(1, this, requestString)

    companion object {
        /** Signs a cloud-scan request whose body is [requestString] (ApiCall kind 1). */
        @JvmStatic
        fun interceptRequest(requestString: String, service: APIService, chain: Interceptor.Chain): Response {
            val clientId = service.clientId
            val clientSecret = service.clientSecret
            val digest = MessageDigest.getInstance("MD5")
            // Content-MD5 is the MD5 of the UTF-8 body, Base64-encoded on one line.
            val contentMd5 = android.util.Base64.encodeToString(digest.digest(requestString.toByteArray(Charsets.UTF_8)), android.util.Base64.NO_WRAP)
            // Whole seconds since the epoch, not milliseconds.
            val timeStamp = System.currentTimeMillis() / 1000
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(SecretKeySpec(clientSecret.toByteArray(Charsets.UTF_8), "HmacSHA1"))
            // The HMAC-SHA1 signature, keyed with the client secret, covers method, body hash,
            // content type and timestamp, joined by newlines.
            val canonicalString = "POST\n$contentMd5\napplication/json\n${timeStamp}"
            val sign = Base64.encodeToString(mac.doFinal(canonicalString.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
            // The header takes the form "SIGV1 <clientId>:<signature>".
            val authorization = "SIGV1 $clientId:$sign"

            val newRequest = chain.request().newBuilder()
                .header("Content-MD5", contentMd5)
                .header("Timestamp", timeStamp.toString())
                .header("Authorization", authorization)
                .build()
            // Only headers are added; the body goes out unchanged, so its hash matches Content-MD5
            // only if it equals requestString.
            return chain.proceed(newRequest)
        }
    }

    /**
     * Runs on the IO dispatcher and returns one result per entry in the response, in response
     * order. Any failure is printed and rethrown, so no partial list is returned.
     */
    suspend fun getCASResult(avRequestArray: Array<APIRetrofit.AvRequest>, avScanFileSparseArray: SparseArray<AvScanFile>):
            ArrayList<AvScanResult> = withContext(Dispatchers.IO) {
        var avResult: ArrayList<AvScanResult>
        try {
            val avRequestData = APIRetrofit.AvRequestData(data = avRequestArray)
            val gsonBuilder = GsonBuilder()
            gsonBuilder.disableHtmlEscaping()
            val json = gsonBuilder.create().toJson(avRequestData)
            // A client is built per call because its interceptor carries this call's body.
            val apiService = getAvScanAPIRetrofit(getRequestInterceptor(json))
            val response = apiService.getCASResult (
                deviceSSN, avRequestData
            )
            if (response.isSuccessful()) {
                val apiResponse : APIRetrofit.AvResponseData? = response.body()
                // A successful status with no body is treated as a failure.
                if (apiResponse == null) {
                    throw Exception("Response body is null")
                }
                avResult = ArrayList()
                for (avResponse in apiResponse.data) {
                    var avScanType : AvScanType = AvScanType.CLEAN
                    var avMalwareName: String? = null
                    // Entries with a negative id skip classification and stay CLEAN.
                    if (avResponse.id >= 0) {
                        // An entry is flagged only if it has a name, its sens is at most 2 and its
                        // sev is at least 1.
                        if (!TextUtils.isEmpty(avResponse.vname) && avResponse.sens <= 2 && avResponse.sev >= 1) {
                            val vname: String = avResponse.vname!!
                            // For example, "Trojan.AndroidOS.Foo.a" splits into four parts;
                            // "AndroidOS" passes the check, the type is looked up by "Trojan", and
                            // the malware name becomes "Foo". The fourth part is not used.
                            val name = vname.split(".").toTypedArray()

                            if (name.size == 4) {
                                val fileTypeName = name[0]
                                val avName = name[1]
                                val malwareID = name[2]
                                if (!TextUtils.isEmpty(fileTypeName)
                                    && !TextUtils.isEmpty(avName) && !TextUtils.isEmpty(
                                        malwareID
                                    )
                                    && (avName.contains("AndroidOS")
                                            || fileTypeName.contains("Test") && avName.contains("File"))
                                ) {
                                    // If no type's displayName equals the first part, the type
                                    // falls back to CLEAN while the malware name is still set.
                                    avScanType = AvScanType.values().find { type ->
                                        type.displayName == name[0]
                                    } ?: AvScanType.CLEAN
                                    avMalwareName = name[2]
                                }
                            }
                        }
                    }
                    // The response id is the key under which the caller stored the requested file.
                    val avScanFile: AvScanFile = avScanFileSparseArray[avResponse.id]
                    avResult.add(AvScanResult(avScanFile, avScanType, avMalwareName, System.currentTimeMillis()))
                }
            }
            else {
                // A non-2xx status throws with the error body text, which may be null.
                throw Exception(response.errorBody()?.string())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }

        avResult
    }
}

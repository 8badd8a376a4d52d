package com.ralsavo.sd3prj.security.api

import app.dialog.DeviceUtils
import av.scan.AvScanFile
import com.google.gson.annotations.SerializedName
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.credential.CredentialFET
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.credential.CredentialSCS
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logger.Logger
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import util.Analytics

/**
 * The client of the maker's cloud: signatures, SCS tickets, URL reputation and categories, malware
 * reports, contacts backups, carrier sign-in and licences. Every address goes through [Cloud.url].
 */
object APIService {
    private const val SCS = "https://portal.example/scs/api/"
    private const val FET = "https://my.portal.example/scs/carrier/api/"
    private const val FET_LOGIN = "https://login.telecom.example/mga/sps/oauth/oauth20/"
    private const val MODEL = "AAV-L01-003"

    private val client = OkHttpClient.Builder()
        .connectTimeout(5L, TimeUnit.SECONDS)
        .readTimeout(15L, TimeUnit.SECONDS)
        .build()

    private interface Calls {
        @POST("ticket")
        suspend fun ticket(@Body body: Map<String, String>): ScsTicket

        @POST("token")
        suspend fun token(@Body body: Map<String, String>): Scs2Token

        @Streaming
        @GET("signature")
        suspend fun signature(@Query("version") version: String): Response<ResponseBody>

        @POST("cwg")
        suspend fun cwg(@Body body: Map<String, String>): UrlReputation

        @POST("wcf")
        suspend fun wcf(@Body body: Map<String, String>): UrlCategories

        @POST("report")
        suspend fun report(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<Unit>

        @PUT("contacts/{uid}")
        suspend fun backup(@Path("uid") uid: String, @Body body: okhttp3.RequestBody): Response<Unit>

        @Streaming
        @GET("contacts/{uid}")
        suspend fun restore(@Path("uid") uid: String): Response<ResponseBody>

        @POST("license/google")
        suspend fun googleLicense(@Body body: Map<String, String?>): Response<GoogleLicense>

        @POST("license/activate")
        suspend fun activate(@Body body: Map<String, String>): Activation

        @FormUrlEncoded
        @POST("token")
        suspend fun fetToken(
            @Field("grant_type") grantType: String,
            @Field("code") code: String,
            @Field("client_id") clientId: String,
            @Field("redirect_uri") redirectUri: String
        ): FETToken

        @POST("session")
        suspend fun fetSession(@Body body: Map<String, String>): FETSession

        @POST("license")
        suspend fun fetLicense(@Body body: Map<String, String>): FETLicense
    }

    class ScsTicket(val ticket: String?, @SerializedName("ds_list") val dsList: ArrayList<String>?)

    class Scs2Token(
        @SerializedName("id_token") val idToken: String?,
        val uid: String?,
        @SerializedName("expires_in") val expiresIn: Int
    )

    class UrlReputation(val id: Int)

    class UrlCategories(val categories: IntArray?)

    class Activation(val result: Boolean)

    class FETToken(@SerializedName("id_token") val idToken: String)

    class FETSession(@SerializedName("session_id") val sessionId: String?)

    class FETLicense(val authResult: AuthResult) {
        class AuthResult(val serviceSecurity: Auth, val serviceProtection: Auth)
        class Auth(val auth: Int)
    }

    class GoogleLicense(val pay: Pay) {
        class Pay(val google: Status, val lionic: Status)
        class Status(val licenseStatus: Boolean, val licenseExpiredDate: String?)
    }

    /** [address] is the service's base; a [ticket] signs each request for [path] (see [interceptRequest]). */
    private fun calls(address: String, ticket: String? = null, path: String = ""): Calls {
        val base = Cloud.url(address)
        val http = if (ticket == null) client
        else client.newBuilder().addInterceptor(ApiCall(0, ticket, (base + path).toHttpUrl().encodedPath)).build()
        return Retrofit.Builder()
            .baseUrl(base)
            .client(http)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Calls::class.java)
    }

    private fun device() = mapOf("devid" to DeviceUtils.getEncryptedDeviceId(), "model" to MODEL)

    /**
     * Signs a request with an SCS ticket: "Authorization: SCS <ticket>:<HMAC-SHA256 of method, path
     * and time>" with the time in "Timestamp".
     */
    @JvmStatic
    fun interceptRequest(path: String, payload: String, chain: Interceptor.Chain): okhttp3.Response {
        val request = chain.request()
        val timeStamp = (System.currentTimeMillis() / 1000).toString()
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(payload.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val sign = android.util.Base64.encodeToString(
            mac.doFinal("${request.method}\n$path\n$timeStamp".toByteArray(Charsets.UTF_8)),
            android.util.Base64.NO_WRAP
        )
        return chain.proceed(
            request.newBuilder()
                .header("Timestamp", timeStamp)
                .header("Authorization", "SCS $payload:$sign")
                .build()
        )
    }

    private suspend fun scsTicket(): String? {
        var credential = CredentialSCS.getInstance()
        if (credential == null || credential.isExpired()) {
            if (getSCSToken()) credential = CredentialSCS.getInstance()
        }
        return credential?.ticket
    }

    /**
     * Downloads the signature set newer than [preVersion]. The listener gets (AvResult, percent):
     * Waiting, then Succeed(null) per part and Succeed(payload) at the end, or Exist, or Failed. The
     * payload is also saved as filesDir/avraw and its version as AntivirusScanSigNewVersion. Returns
     * the new version, [preVersion] when nothing is newer, null on an error.
     */
    suspend fun getSignature(preVersion: String, listener: APIListener): String? {
        listener.onResult(AvResult.Waiting, 0)
        try {
            val ticket = scsTicket() ?: throw IOException("No SCS ticket")
            val response = calls(SCS, ticket, "signature").signature(preVersion)
            if (response.code() == 304) {
                listener.onResult(AvResult.Exist, 100)
                return preVersion
            }
            val body = response.body()
            val version = response.headers()["Signature-Version"]
            if (!response.isSuccessful || body == null || version.isNullOrEmpty())
                throw IOException("Signature: HTTP ${response.code()}")
            val total = body.contentLength()
            val content = ByteArrayOutputStream()
            body.byteStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val count = withContext(Dispatchers.IO) { input.read(buffer) }
                    if (count < 0) break
                    content.write(buffer, 0, count)
                    val percent = if (total > 0) (content.size() * 99L / total).toInt() else 0
                    listener.onResult(AvResult.Succeed(null), percent)
                }
            }
            val bytes = content.toByteArray()
            withContext(Dispatchers.IO) {
                File(LCApplication.instance.filesDir, "avraw").writeBytes(bytes)
            }
            Analytics.put(version, "AntivirusScanSigNewVersion", "AntivirusCategory")
            listener.onResult(AvResult.Succeed(bytes), 100)
            return version
        } catch (e: Exception) {
            Logger.error("getSignature: $e")
            listener.onResult(AvResult.Failed(e.message), 100)
            return null
        }
    }

    /** Asks for an SCS ticket and keeps it in CredentialSCS. */
    suspend fun getSCSToken(): Boolean = try {
        val result = calls(SCS).ticket(device())
        result.ticket != null && CredentialSCS.setInstance(result.ticket, result.dsList ?: ArrayList())
    } catch (e: Exception) {
        Logger.error("getSCSToken: $e")
        false
    }

    /** Exchanges the account sign-in [token] for an id token kept in CredentialLionic. */
    suspend fun getSCS2Token(token: String): Boolean = try {
        val result = calls(SCS).token(device() + ("code" to token))
        result.idToken != null && result.uid != null &&
                CredentialLionic.setInstance(result.idToken, result.uid, result.expiresIn)
    } catch (e: Exception) {
        Logger.error("getSCS2Token: $e")
        false
    }

    /** URL reputation: a malicious id > 0, 0 when the URL is not known bad, -1 on an error. */
    suspend fun getCWGResult(url: String): Int = try {
        calls(SCS).cwg(device() + ("url" to url)).id
    } catch (e: Exception) {
        Logger.error("getCWGResult: $e")
        -1
    }

    /** The URL's web-content category ids; none on an error. */
    suspend fun getWCFResult(url: String): IntArray = try {
        calls(SCS).wcf(device() + ("url" to url)).categories ?: IntArray(0)
    } catch (e: Exception) {
        Logger.error("getWCFResult: $e")
        IntArray(0)
    }

    /** Reports [file] as a false verdict. */
    suspend fun getAvReport(file: AvScanFile): Boolean = try {
        calls(SCS).report(
            device() + mapOf(
                "pkgname" to file.packageName, "fname" to file.fileName, "app" to file.appName,
                "version" to file.version, "src" to file.source, "sha1" to file.sha1,
                "dexsha1" to file.dexSha1, "sigsha1" to file.sigSha1, "fsize" to file.size
            )
        ).isSuccessful
    } catch (e: Exception) {
        Logger.error("getAvReport: $e")
        false
    }

    /** Uploads [file] as [uid]'s contacts backup. */
    suspend fun getContactsBackup(ticket: String, uid: String, file: File): Boolean = try {
        calls(SCS, ticket, "contacts/$uid")
            .backup(uid, file.asRequestBody("application/octet-stream".toMediaType())).isSuccessful
    } catch (e: Exception) {
        Logger.error("getContactsBackup: $e")
        false
    }

    /** Downloads [uid]'s contacts backup into [file]: 1 done, 0 nothing stored, -1 an error. */
    suspend fun getContactsRestore(ticket: String, uid: String, file: File): Int = try {
        val response = calls(SCS, ticket, "contacts/$uid").restore(uid)
        val body = response.body()
        if (response.code() == 404) 0
        else if (!response.isSuccessful || body == null) -1
        else withContext(Dispatchers.IO) {
            body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            1
        }
    } catch (e: Exception) {
        Logger.error("getContactsRestore: $e")
        -1
    }

    /** Exchanges the carrier sign-in [code] for its tokens; null on an error. */
    suspend fun getFETToken(code: String): FETToken? = try {
        calls(FET_LOGIN).fetToken(
            "authorization_code", code, "YOUR_CLIENT_ID", "https://www.vendor.example/oauth2/callback"
        )
    } catch (e: Exception) {
        Logger.error("getFETToken: $e")
        null
    }

    /** A carrier session for the signed-in CredentialFET; null without one or on an error. */
    suspend fun getFETSessionId(): String? = try {
        val credential = CredentialFET.getInstance()
        if (credential == null) null
        else calls(FET).fetSession(device() + ("id_token" to credential.ticket)).sessionId
    } catch (e: Exception) {
        Logger.error("getFETSessionId: $e")
        null
    }

    /** The carrier licence of session [sid]; null on an error. */
    suspend fun getFETLicense(sid: String): FETLicense? = try {
        calls(FET).fetLicense(device() + ("session_id" to sid))
    } catch (e: Exception) {
        Logger.error("getFETLicense: $e")
        null
    }

    /**
     * The Google Play and account licences of [idToken] with the purchase; null when the server
     * answers an error. Throws when the server cannot be reached.
     */
    suspend fun getGoogleLicenseResult(idToken: String, productId: String?, purchaseToken: String?): GoogleLicense? {
        val response = calls(SCS).googleLicense(
            device() + mapOf("id_token" to idToken, "product_id" to productId, "purchase_token" to purchaseToken)
        )
        return if (response.isSuccessful) response.body() else null
    }

    /** Activates the licence of [idToken]'s account with an activation [code]; false when refused or on an error. */
    suspend fun getLicenseActivation(idToken: String, code: String): Boolean = try {
        calls(SCS).activate(device() + mapOf("id_token" to idToken, "code" to code)).result
    } catch (e: Exception) {
        Logger.error("getLicenseActivation: $e")
        false
    }
}

/*
 * Runs APIService's cloud calls against a LocalServer that is started before each test and stopped
 * after it. CredentialSCS is cleared first, so ticket-based calls begin with no stored credential.
 * The calls cover URL reputation and categories, the cloud scan, ticket-protected contacts backup
 * and restore, signature download, report upload, and sign-in and licence checks. A further case
 * points the base URL at a port with no listener and records the error value each call returns.
 * The last test checks that ResumeWithErrorCallback ends a suspended wait when Retrofit gets a 204
 * with no body.
 */
package com.ralsavo.sd3prj.security.cloud

import android.util.Base64
import android.util.SparseArray
import av.scan.AvScanFile
import av.scan.AvScanType
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.api.AvResult
import com.ralsavo.sd3prj.security.api.Cloud
import com.ralsavo.sd3prj.security.credential.CredentialFET
import com.ralsavo.sd3prj.security.credential.CredentialSCS
import com.ralsavo.sd3prj.security.sdk.api.APIRetrofit
import com.ralsavo.sd3prj.security.server.LocalServer
import com.ralsavo.sd3prj.security.server.Signatures
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import net.melsatia.ResumeWithErrorCallback
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import util.Analytics

@RunWith(RobolectricTestRunner::class)
class CloudClientTest {
    private lateinit var server: LocalServer
    /**
     * Read again on each access, so it always names the files directory of the current application
     * instance.
     */
    private val files get() = LCApplication.instance.filesDir

    @Before
    fun start() {
        server = LocalServer.start()
        CredentialSCS.delInstance()
    }

    @After
    fun stop() = server.stop()

    /**
     * Only the package name and sha1 vary between calls. The sha1 defaults to "00", and the other
     * hashes, version and size are fixed.
     */
    private fun apk(id: Int, pkg: String, sha1: String = "00") = AvScanFile(
        AvScanFile.FileType.PACKAGE_INFO, "$pkg.apk", pkg, pkg, "1", "/data/app/$pkg.apk", "Other",
        sha1, "11", "22", 100L, 0L
    )

    /**
     * Request i and map key i refer to the same file, so getCASResult can match each verdict back
     * to its AvScanFile. runBlocking hands the result list to the caller synchronously.
     */
    private fun scan(vararg files: AvScanFile) = runBlocking {
        val map = SparseArray<AvScanFile>()
        val req = files.mapIndexed { i, f ->
            map.put(i, f)
            APIRetrofit.AvRequest(i, f.sha1, f.dexSha1, f.sigSha1, f.packageName, f.fileName, 5, f.size, f.appName, f.source)
        }
        // Written out in full because APIService is already imported from another package.
        com.ralsavo.sd3prj.security.sdk.api.APIService("AAV-L01-003", "YOUR_APP_KEY", "ssn-1")
            .getCASResult(req.toTypedArray(), map)
    }

    /**
     * Declares a single GET on "empty". It is used only to build a Call in emptyAnswerEndsTheWait.
     */
    private interface Empty {
        @GET("empty")
        fun get(): Call<Any>
    }

    @Test
    fun urlReputationAndCategoriesFromTheLists() = runBlocking {
        assertEquals(10, APIService.getCWGResult("https://www.phishing.example.test/login"))
        assertArrayEquals(intArrayOf(26000, 29000), APIService.getWCFResult("phishing.example.test/x"))
        assertEquals(0, APIService.getCWGResult("http://casino.example.test"))
        assertArrayEquals(intArrayOf(13000), APIService.getWCFResult("http://casino.example.test"))
        assertEquals(0, APIService.getCWGResult("https://unlisted.example.org"))
        assertEquals(0, APIService.getWCFResult("https://unlisted.example.org").size)
    }

    @Test
    fun cloudScanMarksOnlyListedMalware() {
        // Verdicts come back in request order. The third file differs from the clean one only in
        // its package name and sha1, yet it is reported as ADWARE.
        val results = scan(apk(0, "com.example.clean"), apk(1, "com.example.fakebank"),
            apk(2, "com.example.other", "3f786850e387550fdab836ed7e6dc881de23001b"))
        assertEquals(listOf(AvScanType.CLEAN, AvScanType.TROJAN, AvScanType.ADWARE), results.map { it.avScanType })
        assertEquals("FakeBank", results[1].malwareName)
    }

    @Test
    fun ticketSignatureContactsAndReport() = runBlocking {
        // getSCSToken returns true and stores the CredentialSCS whose ticket the contacts calls
        // below use.
        assertTrue(APIService.getSCSToken())
        val ticket = CredentialSCS.getInstance()!!.ticket
        // The backup is 70,000 bytes, more than 64 KiB, and its bytes vary with the index, so a
        // truncated or reordered copy fails the byte comparison.
        val backup = File(files, "backup").apply { writeBytes(ByteArray(70_000) { (it * 31).toByte() }) }
        assertTrue(APIService.getContactsBackup(ticket, "uid-9", backup))
        val restored = File(files, "restored")
        // The restore result is 1 when the uid has a backup, 0 when it has none, and -1 when the
        // server cannot be reached (see unreachableServerGivesErrorValues).
        assertEquals(1, APIService.getContactsRestore(ticket, "uid-9", restored))
        assertArrayEquals(backup.readBytes(), restored.readBytes())
        assertEquals(0, APIService.getContactsRestore(ticket, "uid-none", restored))
        assertFalse(APIService.getContactsBackup("not-a-ticket", "uid-9", backup))

        val events = mutableListOf<Any?>()
        // The callback receives each progress event as args[0]: Waiting first and Succeed with the
        // payload last. The payload must equal the server's signature data, be written to "avraw",
        // and have its version recorded in Analytics.
        val version = APIService.getSignature("0000000000") { args -> events.add(args[0]) }!!
        assertEquals(AvResult.Waiting, events.first())
        val payload = (events.last() as AvResult.Succeed).content!!
        assertArrayEquals(Signatures(File("stubs/server/data")).payload(), payload)
        assertArrayEquals(payload, File(files, "avraw").readBytes())
        assertEquals(version, Analytics.get(null, "AntivirusScanSigNewVersion", "AntivirusCategory"))
        events.clear()
        // Asking with the version just received returns that same version and ends with Exist
        // rather than a download.
        assertEquals(version, APIService.getSignature(version) { args -> events.add(args[0]) })
        assertEquals(AvResult.Exist, events.last())

        assertTrue(APIService.getAvReport(apk(0, "com.example.clean")))
        // The server keeps each posted report as JSON, and exactly one was received for this
        // package.
        assertEquals("com.example.clean", server.reports.single().get("pkgname").asString)
    }

    @Test
    fun carrierSignInRunsAndLicencesAreRefused() = runBlocking {
        val token = APIService.getFETToken("code-1")!!
        // The id token is split on "." and its middle part is Base64-decoded to JSON, which gives
        // claims such as "sub", "paid_type" and "sub_type".
        val claims = JSONObject(String(Base64.decode(token.idToken.split(".")[1].toByteArray(), Base64.DEFAULT)))
        assertTrue(claims.optString("sub").isNotEmpty())
        assertEquals(0, claims.optString("paid_type").toInt())
        // The FET credential is stored from those claims before the session and licence calls.
        CredentialFET.setInstance(token.idToken, claims.optString("sub"), 0, claims.optString("sub_type").toInt())
        val sid = APIService.getFETSessionId()!!
        val fet = APIService.getFETLicense(sid)!!.authResult
        assertEquals(listOf(0, 0), listOf(fet.serviceSecurity.auth, fet.serviceProtection.auth))
        assertTrue(APIService.getSCS2Token("code-2"))
        val google = APIService.getGoogleLicenseResult("id-token", "subscription_month", "purchase-token")!!.pay
        assertFalse(google.google.licenseStatus)
        assertFalse(google.lionic.licenseStatus)
    }

    @Test
    fun unreachableServerGivesErrorValues() = runBlocking {
        // Binding port 0 and closing the socket at once yields a local port with nothing
        // listening. Cloud.PROPERTY then sends every call there.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty(Cloud.PROPERTY, "http://127.0.0.1:$closedPort")
        val file = File(files, "f").apply { writeText("x") }
        // Failure values depend on return type: -1 for reputation and restore, an empty category
        // array, false for the boolean calls, and null for token, licence and signature, with a
        // Failed event passed to the callback.
        assertEquals(-1, APIService.getCWGResult("phishing.example.test"))
        assertEquals(0, APIService.getWCFResult("phishing.example.test").size)
        assertFalse(APIService.getSCSToken())
        assertFalse(APIService.getSCS2Token("code"))
        assertFalse(APIService.getContactsBackup("t", "u", file))
        assertEquals(-1, APIService.getContactsRestore("t", "u", file))
        assertFalse(APIService.getAvReport(apk(0, "com.example.clean")))
        assertNull(APIService.getFETToken("code"))
        assertNull(APIService.getFETLicense("sid"))
        var last: Any? = null
        assertNull(APIService.getSignature("0000000000") { args -> last = args[0] })
        assertTrue(last is AvResult.Failed)
        // The caller hears of the failure instead of a clean verdict
        assertThrows(IOException::class.java) { scan(apk(0, "com.example.fakebank")) }
        // No credential is left behind, because the failed getSCSToken stored nothing after
        // @Before had cleared it.
        assertNull(CredentialSCS.getInstance())
    }

    @Test
    fun emptyAnswerEndsTheWait() {
        // The interceptor answers every request with a 204 and an empty body, so no network is
        // used.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(204).message("No Content")
                .body(ByteArray(0).toResponseBody()).build()
        }.build()
        val call = Retrofit.Builder().baseUrl("http://example.test/").client(client).addConverterFactory(GsonConverterFactory.create())
            .build().create(Empty::class.java).get()
        // A 204 has no body: the wait ends with the error instead of timing out
        assertThrows(NullPointerException::class.java) {
            // The 5000 ms timeout bounds the wait. A callback that never resumed would end in a
            // timeout exception instead of the NullPointerException that assertThrows expects.
            runBlocking { withTimeout(5000) { suspendCancellableCoroutine<Any> { call.enqueue(ResumeWithErrorCallback(it)) } } }
        }
    }
}

/*
 * Exercises app.license.License in whichever flavour BuildConfig.FLAVOR names, with expectations
 * chosen per flavour. A LocalServer answers the licence calls, and Cloud.PROPERTY can point at a
 * local port nothing listens on to make the cloud unreachable. License keeps the loaded licence in
 * a static field named cached. Tests that rewrite the encrypted file clear that field by
 * reflection before loading again. checkLicenseAndExecute runs under runBlocking with two
 * callbacks that record granted or denied.
 */
package com.ralsavo.sd3prj.security.license

import android.content.Context
import android.net.ConnectivityManager
import app.dialog.DeviceUtils
import app.license.License
import app.license.License.ServiceType
import app.license.License.ServiceType.*
import com.android.billingclient.api.Purchase
import com.ralsavo.sd3prj.premium.BuildConfig
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.api.Cloud
import com.ralsavo.sd3prj.security.credential.CredentialFET
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.ralsavo.sd3prj.security.server.LocalServer
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The licence rules of the flavour this build is made for (CI runs it in each). */
@RunWith(RobolectricTestRunner::class)
class LicenseFlavorTest {
    private lateinit var server: LocalServer
    private val all = ServiceType.values().toSet()
    private val security = setOf(MOBILE_MALWARE_SCAN, CONTACTS_MANAGEMENT, FILE_ENCRYPTION, SMS_GUARD, SYSTEM_ANALYSIS, WIFI_ANALYSIS)
    private val protection = setOf(APP_LOCK, URL_FILTER, WEB_PROTECTION)

    @Before
    fun start() {
        server = LocalServer.start()
        License.clear()
    }

    @After
    fun stop() = server.stop()

    /**
     * Returns the services that a type 2 licence with the given status allows, issued now with
     * expireTime 0.
     */
    private fun allowed(status: Int) =
        ServiceType.values().filter { License(2, status, System.currentTimeMillis(), 0).allowsService(it) }.toSet()

    private fun check(service: ServiceType): String? {
        var outcome: String? = null
        // runBlocking waits for any work the check launched in its scope. So when it returns,
        // outcome is set, or still null if neither callback ran.
        runBlocking { License.checkLicenseAndExecute(this, service, { outcome = "granted" }, { outcome = "denied" }) }
        return outcome
    }

    // The saved licence made [age] older than License.save issued it
    private fun age(age: Duration) {
        val json = JSONObject(DeviceUtils.readEncryptedString("License")!!)
        // Moves issueTime back by age; for example, seven days takes 604,800,000 ms off. Repeated
        // calls add up.
        json.put("issueTime", json.getLong("issueTime") - age.toMillis())
        // Dropping the cached licence makes the next load read the rewritten file.
        License::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
        DeviceUtils.writeEncryptedString("License", json.toString())
    }

    private fun unreachable() =
        System.setProperty(Cloud.PROPERTY, "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })

    @Test
    fun servicesAllowedByStatus() {
        val expected = when (BuildConfig.FLAVOR) {
            "free" -> listOf(all, all, all, all)
            "premium" -> listOf(setOf(MOBILE_MALWARE_SCAN), all, setOf(MOBILE_MALWARE_SCAN), setOf(MOBILE_MALWARE_SCAN))
            else -> listOf(setOf(PERMISSION_DETECTOR), all, security + PERMISSION_DETECTOR, protection + PERMISSION_DETECTOR)
        }
        // Entry i is the set for status i+1, starting with status 1.
        assertEquals(expected, (1..4).map { allowed(it) })
    }

    @Test
    fun savedEncryptedSurvivesRestartAndClears() {
        License.save(3, 2, 123L)
        val raw = LCApplication.instance.getFileStreamPath("License").readBytes()
        // ISO-8859-1 maps each byte to one char, and the plain key status must not show anywhere
        // in the file.
        assertFalse(String(raw, Charsets.ISO_8859_1).contains("status"))
        License::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
        val license = License.load()!!
        assertEquals(listOf(3, 2), listOf(license.type, license.status))
        assertEquals(123L, license.expireTime)
        License.clear()
        assertNull(License.load())
        // clear removes the encrypted entry too, not only the cache.
        assertNull(DeviceUtils.readEncryptedString("License"))
    }

    @Test
    fun refreshedSevenDaysLessFiveMinutesAfterIssue() {
        License.save(4, 2, Long.MAX_VALUE)
        License.load()
        assertFalse(License.needsRefresh())
        // Issued 7 days less 6 minutes ago, no refresh is due yet. Two more minutes make it 7 days
        // less 4 minutes, inside the last five minutes, and a refresh is due.
        age(Duration.ofDays(7).minusMinutes(6))
        License.load()
        assertFalse(License.needsRefresh())
        age(Duration.ofMinutes(2))
        License.load()
        assertTrue(License.needsRefresh())
    }

    @Test
    fun checkWithNoFreshLicence() {
        when (BuildConfig.FLAVOR) {
            "free" -> {
                assertEquals("granted", check(WEB_PROTECTION))
                val trial = License.load()!!
                assertEquals(listOf(1, 2), listOf(trial.type, trial.status))
                val week = Duration.ofDays(7).toMillis()
                // The trial expires a week after issue, within one second either way.
                assertTrue(trial.expireTime in trial.issueTime + week - 1000..trial.issueTime + week + 1000)
            }
            "premium" -> runBlocking {
                // the billing query answers through the test's own call, then the server refuses
                CredentialLionic.setInstance("id-token", "uid-1", 3600)
                var outcome: String? = null
                // The check is launched in this scope, and the test gives the billing answer right
                // after. coroutineScope returns once the check ends.
                coroutineScope {
                    License.checkLicenseAndExecute(this, APP_LOCK, { outcome = "granted" }, { outcome = "denied" })
                    LCApplication.instance.billingClientLifecycle.responseListener!!.onResponse(null)
                }
                assertEquals("denied", outcome)
                val unpaid = License.load()!!
                assertEquals(listOf(1, 1), listOf(unpaid.type, unpaid.status))
                License.clear()
                License.refreshWithGoogle("id-token", null)
                assertEquals(1, License.load()!!.status)
                License.clear()
                // With the cloud unreachable nothing is stored; a purchase then yields a licence
                // even so.
                unreachable()
                License.refreshWithGoogle("id-token", null)
                assertNull(License.load())
                val purchase = Purchase("""{"productId":"subscription_month","purchaseToken":"token-1","purchaseState":1}""", "sig")
                License.refreshWithGoogle("id-token", purchase)
                val local = License.load()!!
                assertEquals(listOf(3, 2), listOf(local.type, local.status))
            }
            else -> {
                CredentialFET.setInstance("id-token", "uid-1", 0, 0)
                assertEquals("denied", check(MOBILE_MALWARE_SCAN))
                assertEquals(listOf(4, 1), License.load()!!.let { listOf(it.type, it.status) })
                // A type 4, status 3 licence allows file encryption but not app lock.
                License.save(4, 3, Long.MAX_VALUE)
                assertEquals("granted", check(FILE_ENCRYPTION))
                assertEquals("denied", check(APP_LOCK))
                // a stale licence is refreshed, and the server refuses
                age(Duration.ofDays(7))
                assertEquals("denied", check(FILE_ENCRYPTION))
                assertEquals(1, License.load()!!.status)
            }
        }
    }

    @Test
    fun staleLicenceOfflineIsDenied() {
        // Only the other flavours are checked: a week-old licence with no network cannot be
        // refreshed and is refused.
        if (BuildConfig.FLAVOR == "free") return
        License.save(4, 2, Long.MAX_VALUE)
        age(Duration.ofDays(7))
        val cm = LCApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).clearAllNetworks()
        assertEquals("denied", check(MOBILE_MALWARE_SCAN))
    }
}

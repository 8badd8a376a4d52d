/*
 * Decides which services the stored license allows for the current build flavor, and keeps that
 * license cached in memory and persisted as encrypted JSON. checkLicenseAndExecute is the entry
 * point. It loads the license, and if the license is missing or stale it refreshes through a
 * flavor-specific path before calling onGranted or onDenied. The "free" flavor uses a local
 * seven-day grant, "premium" uses Google Play billing plus a server query, and "fet" uses a
 * session-based server query. Every refresh writes through save, which wipes the cache and file
 * first, then reads back through load, which lazily repopulates the cache.
 */
package app.license

import com.ralsavo.sd3prj.premium.BuildConfig
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.billing.BillingClientLifecycle
import com.ralsavo.sd3prj.security.credential.CredentialLionic
import com.android.billingclient.api.Purchase
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import enums.EnumNames
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logger.Logger
import app.dialog.DeviceUtils
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes

class License(
    val type: Int,
    val status: Int,
    val issueTime: Long,
    val expireTime: Long
) {
    /**
     * The free flavor grants every service. Any flavor other than free, premium or fet falls
     * through to false. In premium, only the malware scan passes without status 2.
     */
    fun allowsService(service: ServiceType): Boolean {
        if (BuildConfig.FLAVOR != "free") {
            if (BuildConfig.FLAVOR == "premium") {
                if (
                    service == ServiceType.MOBILE_MALWARE_SCAN ||   // Always free
                    status == 2                                      // Premium
                )
                    return true
            } else if (BuildConfig.FLAVOR == "fet") {
                // In fet, each service belongs to a group. Status 2 opens both groups, 3 opens
                // only the security group and 4 opens only the protection group. For example,
                // status 3 with APP_LOCK fails its check and reaches the final return false.
                when (service) {
                    ServiceType.MOBILE_MALWARE_SCAN,
                    ServiceType.CONTACTS_MANAGEMENT,
                    ServiceType.FILE_ENCRYPTION,
                    ServiceType.SMS_GUARD,
                    ServiceType.SYSTEM_ANALYSIS,
                    ServiceType.WIFI_ANALYSIS ->                // Security
                        if (
                            status == 2 ||                       // Premium
                            status == 3                          // Security
                        )
                            return true
                    ServiceType.PERMISSION_DETECTOR ->          // Always free
                        return true
                    ServiceType.APP_LOCK,
                    ServiceType.URL_FILTER,
                    ServiceType.WEB_PROTECTION ->               // Protection
                        if (
                            status == 2 ||                       // Premium
                            status == 4                          // Protection
                        )
                            return true
                }
                return false
            }
            return false
        }
        return true
    }

    enum class ServiceType {
        MOBILE_MALWARE_SCAN,
        CONTACTS_MANAGEMENT,
        PERMISSION_DETECTOR,
        FILE_ENCRYPTION,
        APP_LOCK,
        URL_FILTER,
        WEB_PROTECTION,
        SMS_GUARD,
        SYSTEM_ANALYSIS,
        WIFI_ANALYSIS
    }

    /**
     * Type and status are passed through EnumNames, while both times print as raw epoch
     * milliseconds.
     */
    override fun toString() = "License(" +
            "type=${EnumNames.typeName(type)}, " +
            "status=${EnumNames.statusName(status)}, " +
            "issueTime=${issueTime}, " +
            "expireTime=${expireTime}" +
            ")"

    enum class ProductLine(val id: String) {
        SECURITY("CSOTR41179"),
        PROTECTION("CSOTR57240")
    }

    companion object {
        /**
         * Seven days is 604,800,000 ms, measured from issueTime and not from expireTime.
         */
        private val refreshPeriod = 7.days.inWholeMilliseconds
        private val licenseType = object : TypeToken<License>() {}.type

        /**
         * Volatile lets the unlocked null checks in load and needsRefresh see values written
         * inside the synchronized blocks on other threads.
         */
        @Volatile
        private var cached: License? = null

        /**
         * This reads the field directly rather than calling load, so it reports true until
         * something has loaded the license. Refresh begins five minutes early: a license issued at
         * T is stale from T + 7 days − 5 minutes onward.
         */
        fun needsRefresh() = cached == null
                || System.currentTimeMillis() + 5.minutes.inWholeMilliseconds >
                cached!!.issueTime + refreshPeriod

        /**
         * Runs on the IO dispatcher. Only the first SKU of the purchase is sent. A null purchase
         * sends a null product id and a null token.
         */
        suspend fun refreshWithGoogle(idToken: String, purchase: Purchase?) =
            withContext(Dispatchers.IO) {
                Logger.debug("IdToken = $idToken\nPurchase = $purchase")
                val productId = purchase?.skus?.first()
                val purchaseToken = purchase?.purchaseToken
                Logger.debug("ProductId = $productId\nPurchaseToken = $purchaseToken\n")
                var fail = false
                try {
                    val result =
                        APIService.getGoogleLicenseResult(idToken, productId, purchaseToken)
                    if (result != null) {
                        // The pattern is parsed in the default locale and time zone. A date that
                        // does not match throws, which lands in the catch below.
                        val formatter =
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        val google = result.pay.google
                        // Precedence is Google first (type 3), then Lionic (type 2), and otherwise
                        // type 1, status 1, expiry 0. Status is still 1 when the else-if is
                        // reached, so Lionic is checked whenever the Google date is absent or
                        // inactive.
                        val googlePremium =
                            if (google.licenseStatus && google.licenseExpiredDate != null)
                                formatter.parse(google.licenseExpiredDate) else null
                        var expireTime = 0L
                        var status = 1
                        var type = 1
                        if (googlePremium != null) {
                            expireTime = googlePremium.time
                            status = 2
                            type = 3
                        } else if (status == 1) {
                            val lionic = result.pay.lionic
                            val lionicPremium =
                                if (lionic.licenseStatus && lionic.licenseExpiredDate != null)
                                    formatter.parse(lionic.licenseExpiredDate) else null
                            if (lionicPremium != null) {
                                expireTime = lionicPremium.time
                                status = 2
                                type = 2
                            }
                        }
                        // A null result saves nothing, so the previously stored license is kept.
                        save(type, status, expireTime)
                    }
                } catch (e: Exception) {
                    // Fallback to local Google Play billing information if result is unavailable
                    fail = true
                }
                // After any exception, a purchase carrying both a product id and a token is enough
                // to store premium status 2 with type 3. Expiry 0 is stored, and allowsService
                // never reads the expiry.
                if (fail && !productId.isNullOrEmpty() && !purchaseToken.isNullOrEmpty()
                )
                    save(3, 2, 0)
                // save cleared the cache, so this load re-reads the file that was just written.
                Logger.debug("License = ${load()}")
            }

        /**
         * An auth value of 1 or 4 counts as active. Both services active gives status 2, security
         * only gives 3, protection only gives 4, and neither gives 1.
         */
        suspend fun refreshWithFET() =
            withContext(Dispatchers.IO) {
                val sessionId = APIService.getFETSessionId()
                if (sessionId != null) {
                    val result = APIService.getFETLicense(sessionId)
                    if (result != null) {
                        val security =
                            result.authResult.serviceSecurity.auth == 1 ||
                                    result.authResult.serviceSecurity.auth == 4
                        val protection =
                            result.authResult.serviceProtection.auth == 1 ||
                                    result.authResult.serviceProtection.auth == 4
                        var status = 1
                        if (security) {
                            status = if (protection) 2
                            else 3
                        } else if (protection) status = 4
                        // Type 4 is stored with an expiry of Long.MAX_VALUE. Staleness still
                        // follows issueTime through needsRefresh, so this is re-fetched after
                        // seven days. A missing session or result saves nothing.
                        save(4, status, Long.MAX_VALUE)
                    }
                }
                Logger.debug("License = ${load()}")
            }

        /**
         * Uses double-checked locking on the companion object. Missing or empty content leaves
         * null, and a JSON parse failure is printed and also leaves null.
         */
        fun load(): License? =
            if (cached == null) {
                synchronized(this) {
                    if (cached == null) {
                        val content = DeviceUtils.readEncryptedString("License")
                        if (!content.isNullOrEmpty()) {
                            try {
                                cached = Gson().fromJson(content, licenseType)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    cached
                }
            } else cached

        /**
         * Clearing first drops the cache and deletes the file named License. The new license is
         * written with issueTime set to now, but cached is not set here, so the next load rebuilds
         * it from storage. The nested lock taken in clear is the same monitor and is reentrant.
         */
        fun save(type: Int, status: Int, expireTime: Long) {
            synchronized(this) {
                clear()
                val content = Gson().toJson(
                    License(
                        type = type,
                        status = status,
                        issueTime = System.currentTimeMillis(),
                        expireTime = expireTime
                    ),
                    licenseType
                )
                DeviceUtils.writeEncryptedString("License", content)
            }
        }

        fun clear() {
            synchronized(this) {
                cached = null
                val file = LCApplication.instance.getFileStreamPath("License")
                if (file.exists()) file.delete()
            }
        }

        /**
         * Callbacks run on the caller's thread for a fresh license, and inside the given scope
         * after a refresh. If the refreshed license loads as null, neither callback fires.
         */
        fun checkLicenseAndExecute(
            coroutineScope: CoroutineScope,
            service: ServiceType,
            onGranted: () -> Unit,
            onDenied: (() -> Unit)?
        ) {
            var license = load()
            if (license == null || needsRefresh()) {
                if (BuildConfig.FLAVOR == "free") {
                    // The free flavor rewrites a seven-day status-2 grant on every refresh.
                    // allowsService passes everything for this flavor anyway.
                    save(1, 2, System.currentTimeMillis() + 7.days.inWholeMilliseconds)
                    license = load()
                    if (license != null)
                        if (license.allowsService(service))
                            onGranted()
                        else
                            onDenied?.invoke()
                } else if (BuildConfig.FLAVOR == "premium") {
                    // When offline, the request is denied at once, even if a stored license
                    // exists.
                    if (DeviceUtils.isNetworkConnected(false)) {
                        val lc = LCApplication.instance.billingClientLifecycle
                        // The listener is replaced on each call, and it is assigned before
                        // connect.
                        lc.responseListener =
                            object : BillingClientLifecycle.BillingResponseListener {
                                override fun onResponse(purchases: List<Purchase>?) {
                                    Logger.debug("onResponse = $purchases")
                                    coroutineScope.launch {
                                        val credential = CredentialLionic.getInstance()
                                        // A missing credential ends the coroutine silently, with
                                        // no callback at all.
                                        val idToken = credential?.idToken ?: return@launch
                                        val purchase =
                                            if (!purchases.isNullOrEmpty()) purchases.first()
                                            else null
                                        refreshWithGoogle(idToken, purchase)
                                        val license = load()
                                        if (license != null)
                                            if (license.allowsService(service))
                                                onGranted()
                                            else
                                                onDenied?.invoke()
                                    }
                                    // Disconnect runs right after launch schedules the coroutine
                                    // and does not wait for the refresh to finish.
                                    lc.disconnect()
                                }
                            }
                        lc.connect()
                    } else onDenied?.invoke()
                } else if (BuildConfig.FLAVOR == "fet") {
                    // Offline is denied immediately here too. The refresh and the check then run
                    // in the caller's scope.
                    if (DeviceUtils.isNetworkConnected(false))
                        coroutineScope.launch {
                            refreshWithFET()
                            val license = load()
                            if (license != null)
                                if (license.allowsService(service))
                                    onGranted()
                                else
                                    onDenied?.invoke()
                        }
                    else onDenied?.invoke()
                }
            } else if (license.allowsService(service))
                // A present, fresh license is decided synchronously without any network call.
                onGranted()
            else
                onDenied?.invoke()
        }
    }
}

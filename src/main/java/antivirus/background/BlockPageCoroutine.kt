/*
 * Checks a page's category and, when it is positive, shows a block page in the browser that opened
 * that page. Nothing happens if the device is offline. On the IO dispatcher it first stores a web
 * protection record, but only if the cached category is positive, a network interface named with
 * "tun" exists and the setting is on. Then it builds the block-page query from the encoded url,
 * category, language, device model, SDK level and an optional email, and sends a VIEW intent to
 * the browser package.
 */
package antivirus.background

import util.Analytics
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import app.dialog.DeviceUtils
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.database.WebProtectionDao
import com.ralsavo.sd3prj.security.service.UrlFilterAccessibilityService
import logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.NetworkInterface
import java.net.URLEncoder
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import com.ralsavo.sd3prj.security.api.Cloud

suspend fun blockPageCoroutine(service: UrlFilterAccessibilityService, url: String, packageName: String, domain: String) {
    val encodedUrl: String?
    if (!DeviceUtils.isNetworkConnected(false)) {
        return
    }
    // Only ids above zero lead to recording and blocking, so zero or negative ids leave the page
    // alone.
    val cate_id = service.getCategoryId(url)
    Logger.log("Category = " + cate_id)
    if (cate_id > 0) {
        // withContext suspends until the interface scan and insert finish, so the record is stored
        // before the block page opens.
        withContext(Dispatchers.IO) {
            val urlData = service.urlCategories[url]
            // Takes the first category in the cached entry, or 0 if the entry or its list is
            // missing or empty; [12, 4] gives 12.
            val cachedCategoryId = urlData?.categoryList?.getOrNull(0) ?: 0
            if (cachedCategoryId > 0) {
                // Recorded only while a tun interface is up and web protection is enabled
                var in_tunnel = false
                Collections.list(NetworkInterface.getNetworkInterfaces()).forEach {
                    if (it.name.contains("tun")) {
                        in_tunnel = true
                    }
                }

                if (in_tunnel && Analytics.get(false, "SafeBrowsingWebProtectionEnable", "SafeBrowsingCategory") as Boolean) {
                    // Seconds and milliseconds are cleared, so 10:42:37.512 is stored as
                    // 10:42:00.000 and records made in the same minute share a timestamp.
                    val calendar: Calendar = Calendar.getInstance()
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                    val recordTime = calendar.getTimeInMillis()
                    LCApplication.instance.database.webProtectionDao()
                        .insert(
                            WebProtectionDao.WebProtectionRecord(
                                cachedCategoryId,
                                recordTime,
                                domain
                            )
                        )
                }
            }
        }

        var fullUrl = url
        if (!fullUrl.contains("://")) {
            fullUrl = "https://$fullUrl"
        }
        // Encoding escapes ":", "/", "&" and "?" so the whole url fits in one query value.
        encodedUrl = URLEncoder.encode(fullUrl, "UTF-8")
        var email: String? = null
        // This stays null when reporting is off or no email is set, and the concatenation then
        // sends an empty address.
        var encodedEmail: String? = null
        val report_setting = Analytics.get(false, "SafeBrowsingUrlFilterReport", "SafeBrowsingCategory") as Boolean
        if(report_setting) {
            email = Analytics.get(null, "SafeBrowsingUrlFilterEmail", "SafeBrowsingCategory") as String?
            if( email != null ) {
                encodedEmail = URLEncoder.encode( email, "UTF-8" )
            }
        }

        var language = Locale.getDefault().language
        // Chinese locales add the country, as in "zh_TW", while others send only the language
        // code, such as "en".
        if (language == "zh") {
            language = language + "_" + Locale.getDefault().country
        }
        val blockPage =
            Cloud.url("https://portal.example/ufs/badlink.php?") + "model=&ssn=" + DeviceUtils.getEncryptedDeviceId() + "&url=" + encodedUrl + "&category=" + cate_id +
                    "&source=ExampleVendor&service=WCF&language=" + language + "&dev_name=" + Build.MODEL + "&mac=&osv=Android " + Build.VERSION.SDK_INT + "&prj_num=AAV-L01-003&email=" + (encodedEmail ?: "")
        Logger.log("Block page = $blockPage")
        try {
            val intent: Intent = Intent("android.intent.action.VIEW", Uri.parse(blockPage))
            // Pinning the package makes the page open in the same browser the url came from, and
            // the application id extra names that browser as the caller.
            intent.setPackage(packageName)
            intent.putExtra("com.android.browser.application_id", packageName)
            // A service has no task of its own, so starting an activity from it needs this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            service.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}

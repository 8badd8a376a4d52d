/*
 * Filters urls reported by the service before anything is blocked. It skips a url equal to
 * service.lastUrl, the text "null", localhost and the portal's own hosts, so the block page is
 * never blocked itself. For other urls it finds the host and, through a license check, launches
 * blockPageCoroutine in the service scope.
 */
package antivirus.background

import android.text.TextUtils
import android.util.Patterns
import com.ralsavo.sd3prj.security.service.UrlFilterAccessibilityService
import logger.Logger
import kotlinx.coroutines.launch
import app.license.License
import java.net.URL
import java.util.Locale

private fun urlHost(url: String): String {
    val rest = url.lowercase(Locale.ROOT).trim().substringAfter("://")
    return try {
        URL("https://$rest").host ?: ""
    } catch (ex: Exception) {
        ""
    }
}

fun urlCheckCoroutine(service: UrlFilterAccessibilityService, url: String, packageName: String) {
    // Only a repeat of the last url is skipped, so the sequence A, B, A checks all three.
    if (service.lastUrl != url && url!="null" && urlHost(url) != "localhost") {
        service.lastUrl = url
        val urlHost = urlHost(url)
        if (urlHost == "portal.example" || urlHost.endsWith(".portal.example")) {
            return
        }

        // Extract the host; fall back to the trimmed lowercase url
        val lowerTrimUrl = url.lowercase(Locale.ROOT).trim()
        var host = lowerTrimUrl.substringAfter("://")
        host = "https://$host"
        // If the text is not a web url or parsing fails, the whole trimmed lowercase url, path
        // included, is used as the domain.
        if (Patterns.WEB_URL.matcher(host).matches()) {
            try {
                host = URL(host).host
            } catch (ex: Exception) {
                host = url.lowercase( Locale.ROOT ).trim()
            }
        } else {
            host = url.lowercase(Locale.ROOT).trim()
        }
        Logger.log("Url = $url, domain = $host")
        if (TextUtils.isEmpty(host)) {
            return
        }
        License.checkLicenseAndExecute(service.scope, License.ServiceType.APP_LOCK, {
            service.scope.launch {
                blockPageCoroutine(service, url, packageName, host)
            }
        }, null)
    }
}

/*
 * Scans incoming SMS for links and warns about suspicious ones. onReceive joins the parts of each
 * message by sender, then runs a license check for each sender before launching a coroutine on the
 * receiver's scope. executeService does the network work on the IO dispatcher. It extracts every
 * link, scores each one with a remote lookup, and for each link scoring above the threshold shows
 * a notification that opens the default SMS app on that sender and stores a record in the
 * database.
 */
package app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.app.PendingIntent
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.database.SmsGuardDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import notification.cancelNotification
import notification.showNotification
import logger.Logger
import app.license.License
import app.dialog.DeviceUtils
import java.util.regex.Pattern
import kotlin.random.Random

class SmsReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Any positive score counts as suspicious; zero or a negative result is ignored.
         */
        private const val SUSPICIOUS_THRESHOLD = 0
    }

    private val scope = CoroutineScope(Dispatchers.Main + Job())

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null && !intent.action.isNullOrEmpty()) {
            Logger.log("onReceive() = ${intent.action}")
            if (intent.action == Telephony.Sms.Intents.SMS_RECEIVED_ACTION) {
                // Long messages arrive as several parts, which are joined per sender in arrival
                // order; for example, parts "Hello " and "world" from one number become "Hello
                // world".
                val smsMap = HashMap<String, StringBuilder>()
                val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)
                for (part in parts) {
                    val address = part.getDisplayOriginatingAddress()
                    val body = part.getMessageBody()
                    Logger.log("Address = $address" + "\n" + "Body = $body")
                    if (smsMap.contains(address)) {
                        smsMap[address]!!.append(body)
                    } else {
                        smsMap[address] = StringBuilder().append(body)
                    }
                }
                // One license check and one scan run per distinct sender, not per part.
                smsMap.keys.forEach {
                    License
                        .checkLicenseAndExecute(scope, License.ServiceType.SMS_GUARD,
                            {
                                scope.launch {
                                    val message = smsMap[it].toString()
                                    Logger.log("Phone = $it" + "\n" + "Message = $message")
                                    // Senders whose joined body is empty are never sent for
                                    // lookup.
                                    if (message.isNotEmpty()) {
                                        withContext(Dispatchers.IO) {
                                            executeService(message, it)
                                        }
                                    }
                                }
                            }, null)
                }
            }
        }
    }

    // http(s)/ftp(s) or www. links inside a message body
    private val URL_REGEX = "((ht|f)tp(s?)://|www\\.)" + ("(([\\w\\-]+\\.){1,}?([\\w\\-.~]+/?)*" + "[\\p{Alnum}.,%_=?&#\\-+()\\[\\]*$~@!:/{};']*)")
    /**
     * Group 1 starts at the link itself, so the preceding non-word character or line start is
     * matched but not captured.
     */
    private val urlPattern: Pattern = Pattern.compile(
            "(?:^|[\\W])$URL_REGEX",
            Pattern.DOTALL or Pattern.MULTILINE or Pattern.CASE_INSENSITIVE)

    private suspend fun executeService(message: String, phone: String) {
        // Nothing is checked or stored when the device is offline or SMS guard is disabled.
        if (!DeviceUtils.isNetworkConnected(false) || !DeviceUtils.isSafeBrowsingSmsGuardEnabled()) return
        val list = ArrayList<String>()
        val matcher = urlPattern.matcher(message)
        while (matcher.find()) {
            val urlStr = message.substring(matcher.start(1), matcher.end())
            list.add(urlStr)
        }
        list.forEach { it ->
            val response: Int = APIService.getCWGResult(it)
            Logger.log("SMS Guard result = $response")
            // Each link is scored and acted on separately, so one message can raise several alerts
            // and records.
            if (response > SUSPICIOUS_THRESHOLD) {
                val pendingIntent: PendingIntent?
                val i = Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phone, null))
                // Limiting the intent to the default SMS app's package makes the tap open that app
                // on the sender's conversation.
                i.setPackage(Telephony.Sms.getDefaultSmsPackage(LCApplication.getInstance()!!.applicationContext))
                val context = LCApplication.getInstance()!!.applicationContext
                // The fixed id 102101 is also the PendingIntent request code, so an earlier alert
                // with that id is cleared before the new intent is built.
                cancelNotification(context, 102101)
                pendingIntent = PendingIntent.getActivity(
                        context, 102101, i, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                })
                // The notification id is random in 0 to 99, so several alerts can show at once,
                // although two ids can collide.
                val random = Random.nextInt(0, 100)
                val title = LCApplication.getInstance()!!.applicationContext.getString(R.string.safebrowsing_smsguard_suspicious_sms_title)
                val bigText = context.getString(R.string.safebrowsing_smsguard_suspicious_sms_message)
                showNotification(
                        context, random, title, bigText, pendingIntent)
                val currentTimeMillis = System.currentTimeMillis()
                // The record stores the time, the sender, the full message, the link that was
                // flagged and its score.
                LCApplication.getInstance()!!.database!!.smsGuardDao().insert(SmsGuardDao.SmsGuardRecord(currentTimeMillis, phone, message, it, response))
            }
        }
    }
}

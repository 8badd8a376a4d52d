/*
 * Builds, posts and cancels the app's notifications. Notices go to NOTIFY_CHANNEL and
 * foreground-service notices go to SERVICE_CHANNEL. ChannelBuilder turns a channel id and its
 * badge and vibration settings into a NotificationChannel at default importance, and
 * NotificationHelper.createNotificationChannel registers that channel with the system. The builder
 * functions only set a notice's content. postNotification builds the notice and posts it under an
 * id, and cancelNotification removes the notice with that same id. From API 26 on, a notice
 * appears only once a channel with its id has been created.
 */
package notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ralsavo.sd3prj.premium.R

/** The channel for the app's notices, and the one its foreground services run under. */
const val NOTIFY_CHANNEL = "LIONIC_NOTIFY"
const val SERVICE_CHANNEL = "LIONIC_SERVICE"

/** Builds a notification channel. */
class ChannelBuilder(private val id: String) {
    /**
     * Defaults to the id, so a channel built without a name shows its id in the system settings.
     */
    var name: CharSequence = id
    var showBadge = true
    /**
     * Defaults to true and can be changed only through enableVibration.
     */
    private var vibration = true

    fun enableVibration(enable: Boolean) {
        vibration = enable
    }

    /**
     * NotificationChannel exists only from API 26, so callers must check the SDK level before they
     * call build.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun build(): NotificationChannel =
        NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT).also {
            it.setShowBadge(showBadge)
            it.enableVibration(vibration)
        }
}

class NotificationHelper(private val context: Context) {
    @RequiresApi(Build.VERSION_CODES.O)
    fun createNotificationChannel(channel: NotificationChannel) {
        // The system keeps one channel per id, so calling this again with the same id does not add
        // a second channel.
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    companion object {
        /** The notice a foreground service shows while it runs. */
        @JvmStatic
        fun foregroundNotification(context: Context): NotificationCompat.Builder =
            NotificationCompat.Builder(context, SERVICE_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setOngoing(true)
    }
}

/** A notice with a title and a text, opening [intent] when tapped. */
fun buildNotification(context: Context, title: String, text: String, intent: PendingIntent?): NotificationCompat.Builder =
    NotificationCompat.Builder(context, NOTIFY_CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setContentIntent(intent)
        .setAutoCancel(true)

/** A notice that stays while work runs, titled by [title]. */
fun buildOngoingNotification(context: Context, @StringRes title: Int, intent: PendingIntent?): NotificationCompat.Builder =
    NotificationCompat.Builder(context, NOTIFY_CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(context.getString(title))
        .setContentIntent(intent)
        .setOngoing(true)
        .setOnlyAlertOnce(true)

/**
 * A SecurityException from the system is logged and the notice is dropped, so the caller never
 * sees the failure.
 */
fun postNotification(context: Context, id: Int, builder: NotificationCompat.Builder) {
    try {
        NotificationManagerCompat.from(context).notify(id, builder.build())
    } catch (e: SecurityException) {
        logger.Logger.error("Error: ${e.message}")
    }
}

/**
 * Posting under an id that is already showing replaces that notice. The notice goes away when
 * tapped.
 */
fun showNotification(context: Context, id: Int, title: String, text: String, intent: PendingIntent?) =
    postNotification(context, id, buildNotification(context, title, text, intent))

/**
 * The id must match the one the notice was posted under, or nothing is removed.
 */
fun cancelNotification(context: Context, id: Int) = NotificationManagerCompat.from(context).cancel(id)

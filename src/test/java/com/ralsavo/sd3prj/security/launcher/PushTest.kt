/*
 * Builds LCFirebaseMessagingService with Robolectric and feeds it RemoteMessages made from plain
 * Bundles. It then reads back what the service posted, through the NotificationManager shadow, and
 * what it stored in Analytics.
 */
package com.ralsavo.sd3prj.security.launcher

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.ralsavo.sd3prj.security.service.LCFirebaseMessagingService
import com.ralsavo.sd3prj.security.view.FirstActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.Analytics

/** A push message becomes notification 900002, which opens the launcher; a new token is kept. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * JUnit makes a new test object for each test, so each test gets its own service.
     */
    private val service = Robolectric.setupService(LCFirebaseMessagingService::class.java)
    private val notifications get() = shadowOf(service.getSystemService(NotificationManager::class.java))

    /**
     * Setting gcm.n.e to 1 makes RemoteMessage treat the gcm.n. keys as a notification, so
     * getNotification() carries the title and body.
     */
    private fun message(vararg fields: Pair<String, String>) =
        RemoteMessage(Bundle().apply { for ((key, value) in fields) putString(key, value) })

    @Test
    fun messageShowsNotificationThatOpensLauncher() {
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Signatures", "gcm.n.body" to "New threats are known"))
        val notification = notifications.getNotification(900002)
        assertEquals("Signatures", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("New threats are known", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(FirstActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun messageWithoutBodyOrNotificationShowsNothing() {
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Signatures", "gcm.n.body" to ""))
        // First a message with an empty body, then a data-only message with no notification at
        // all; neither one posts anything.
        service.onMessageReceived(message("data" to "only"))
        assertNull(notifications.getNotification(900002))
    }

    @Test
    fun newTokenIsStored() {
        service.onNewToken("token-1")
        // The token is kept under SpfsFcmId in SpfsCategory.
        assertEquals("token-1", Analytics.get(null, "SpfsFcmId", "SpfsCategory"))
    }
}

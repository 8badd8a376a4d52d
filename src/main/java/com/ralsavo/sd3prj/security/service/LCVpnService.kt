package com.ralsavo.sd3prj.security.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import antivirus.background.BroadcastDispatchReceiver
import antivirus.background.ConnectivityChangeReceiver
import antivirus.background.DeviceIdleReceiver
import com.ralsavo.sd3prj.premium.R
import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.api.APIService
import com.ralsavo.sd3prj.security.database.WebProtectionDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import logger.Logger
import notification.NotificationHelper
import util.Analytics
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Web protection: a local VPN that carries only DNS. The tun has one address and one DNS server
 * routed into it, so the lookups of every app but those in SafeBrowsingWebProtectionSystemApp come
 * here. [DnsFilter] answers a name of an enabled category that is not on the whitelist with no
 * address and records it; every other query goes on to the network's DNS through a protected socket.
 */
class LCVpnService : VpnService() {

    /** What an Intent asks of the service, in its extra "Command"; the extra "Reason" says why. */
    enum class VpnCommand { START, STOP }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val filter = DnsFilter { forward(it) }
    private val receivers = ArrayList<BroadcastReceiver>()
    private var tun: ParcelFileDescriptor? = null
    private var output: FileOutputStream? = null
    @Volatile
    private var upstream: InetAddress? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A restart by the system brings no Intent: the VPN comes back up.
        val command = intent?.getSerializableExtra("Command") as VpnCommand? ?: VpnCommand.START
        Logger.log("Command = $command, reason = ${intent?.getStringExtra("Reason")}")
        if (command == VpnCommand.START) {
            startForeground(900001, NotificationHelper.foregroundNotification(this).build())
            start()
        } else {
            stop()
            stopForeground(true)
            stopSelf()
        }
        return START_STICKY
    }

    /** Another VPN took over, or the user withdrew the consent. */
    override fun onRevoke() {
        Analytics.put(false, "SafeBrowsingWebProtectionEnable", "SafeBrowsingCategory")
        stop()
        stopSelf()
    }

    override fun onDestroy() {
        stop()
        scope.cancel()
        super.onDestroy()
    }

    @Synchronized
    private fun start() {
        if (tun != null) return
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .addAddress(ADDRESS, 32)
            .addDnsServer(DNS_ADDRESS)
            .addRoute(DNS_ADDRESS, 32)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setBlocking(true)
        // This app stays outside too: its own lookups (the category queries) must not loop back here.
        val apps = (Analytics.get("", "SafeBrowsingWebProtectionSystemApp", "SafeBrowsingCategory") as String).split(",")
        for (app in (apps + packageName).filter { it.isNotEmpty() }.distinct()) {
            try {
                builder.addDisallowedApplication(app)
            } catch (e: PackageManager.NameNotFoundException) {
                Logger.log("Not installed: $app")
            }
        }
        val fd = builder.establish()
        if (fd == null) {
            Logger.warn("VPN not prepared")
            return
        }
        tun = fd
        output = FileOutputStream(fd.fileDescriptor)
        upstream = networkDns()
        register(ConnectivityChangeReceiver(this), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            register(DeviceIdleReceiver(this), IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
        }
        register(BroadcastDispatchReceiver(this), IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) })
        Thread({ read(fd) }, "LCVpnService").start()
    }

    @Synchronized
    private fun stop() {
        receivers.forEach { unregisterReceiver(it) }
        receivers.clear()
        try {
            tun?.close()
        } catch (e: IOException) {
            Logger.warn("Close: $e")
        }
        tun = null
        output = null
    }

    private fun register(receiver: BroadcastReceiver, filter: IntentFilter) {
        registerReceiver(receiver, filter)
        receivers.add(receiver)
    }

    // Until the tun is closed: each packet is handled apart, so a slow lookup holds up no other
    private fun read(fd: ParcelFileDescriptor) {
        val input = FileInputStream(fd.fileDescriptor)
        val buffer = ByteArray(32767)
        try {
            while (tun === fd) {
                val length = input.read(buffer)
                if (length < 0) break
                // A tun left non-blocking (before Android 10) has nothing to read yet
                if (length == 0) {
                    Thread.sleep(20)
                    continue
                }
                val packet = buffer.copyOf(length)
                scope.launch {
                    val reply = filter.handle(packet, length) ?: return@launch
                    write(fd, reply)
                }
            }
        } catch (e: Exception) {
            Logger.log("VPN read ends: $e")
        }
    }

    @Synchronized
    private fun write(fd: ParcelFileDescriptor, packet: ByteArray) {
        if (tun !== fd) return
        try {
            output?.write(packet)
        } catch (e: IOException) {
            Logger.warn("VPN write: $e")
        }
    }

    // The query asked of the network's DNS server, through a socket kept outside the VPN
    private fun forward(query: ByteArray): ByteArray? {
        val server = upstream ?: return null
        return try {
            DatagramSocket().use { socket ->
                protect(socket)
                socket.soTimeout = 5000
                socket.send(DatagramPacket(query, query.size, server, 53))
                val reply = DatagramPacket(ByteArray(4096), 4096)
                socket.receive(reply)
                reply.data.copyOf(reply.length)
            }
        } catch (e: IOException) {
            Logger.warn("DNS forward: $e")
            null
        }
    }

    // The DNS server of the first network that is not a VPN
    private fun networkDns(): InetAddress? {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        for (network in manager.allNetworks) {
            val capabilities = manager.getNetworkCapabilities(network) ?: continue
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            manager.getLinkProperties(network)?.dnsServers?.firstOrNull()?.let { return it }
        }
        return null
    }

    object VpnCommandSender {
        /** Asks the running service to close the VPN and stop. */
        @JvmStatic
        fun stop(context: Context, reason: String) {
            val intent = Intent(context, LCVpnService::class.java)
            intent.putExtra("Command", VpnCommand.STOP)
            intent.putExtra("Reason", reason)
            context.startService(intent)
        }

        /** The screen went on or off; on, the network may have changed while it was off. */
        @JvmStatic
        fun sendCommand(service: LCVpnService, reason: String, interactive: Boolean) {
            Logger.log("Interactive = $interactive, reason = $reason")
            if (interactive) reconnect(service, reason, false)
        }
    }

    /**
     * The packet side of the VPN, apart from the tun so that a test can drive it. [handle] takes one
     * packet read from the tun and gives the packet to write back, or null for none; [forward] asks
     * the network's DNS (null: no answer).
     */
    class DnsFilter(private val forward: (ByteArray) -> ByteArray?) {
        private val categories = ConcurrentHashMap<String, CategoryInfo>()
        private val recorded = ConcurrentHashMap<String, Long>()

        suspend fun handle(packet: ByteArray, length: Int): ByteArray? {
            // IPv4 and UDP to port 53 only
            if (length < 40 || packet[0].toInt() shr 4 != 4 || packet[9].toInt() != 17) return null
            val ihl = (packet[0].toInt() and 0x0f) * 4
            if (length < ihl + 20 || u16(packet, ihl + 2) != 53) return null
            val query = packet.copyOfRange(ihl + 8, length)
            val end = questionEnd(query)
            if (end < 0) return null
            val name = questionName(query)
            val category = if (name.isEmpty()) 0 else blockedCategory(name)
            val answer = if (category > 0) {
                record(name, category)
                noAddress(query, end)
            } else {
                forward(query) ?: return null
            }
            return reply(packet, ihl, answer)
        }

        // The first of the name's categories that an enabled setting blocks, 0 when none or whitelisted
        private suspend fun blockedCategory(name: String): Int {
            val blocked = SETTINGS.filter { Analytics.get(false, it.key, "SafeBrowsingCategory") as Boolean }.values
            if (blocked.isEmpty()) return 0
            val category = categoryIds(name).firstOrNull { id -> blocked.any { id in it } } ?: return 0
            val whitelist = LCApplication.getInstance().database.webProtectionWhitelistDao().getAll()
            return if (whitelist.any { name == it.url || name.endsWith("." + it.url) }) 0 else category
        }

        // Known categories are kept a day; an empty answer (also an error) only a minute
        private suspend fun categoryIds(name: String): List<Int> {
            val now = System.currentTimeMillis()
            categories[name]?.let { if (now - it.time < it.ttl * 1000L) return it.cids }
            val ids = APIService.getWCFResult(name).toCollection(ArrayList())
            // Malicious sites are told by their reputation id, which goes first
            APIService.getCWGResult(name).let { if (it > 0) ids.add(0, it) }
            categories[name] = CategoryInfo(now, name, ids, if (ids.isEmpty()) 60 else 86400)
            return ids
        }

        // One record for the lookups of one visit (A and AAAA, retries) within a minute
        private fun record(name: String, category: Int) {
            val now = System.currentTimeMillis()
            val last = recorded.put(name, now)
            if (last != null && now - last < 60000L) return
            LCApplication.getInstance().database.webProtectionDao()
                .insert(WebProtectionDao.WebProtectionRecord(category, now, name))
        }
    }

    companion object {
        private const val ADDRESS = "10.215.173.1"
        private const val DNS_ADDRESS = "10.215.173.2"

        /** Reputation ids of malicious sites (getCWGResult), as the URL filter's group 5 */
        val MALICIOUS_CATEGORIES = UrlFilterAccessibilityService.maliciousIds
        /** Content categories (getWCFResult), as the URL filter groups them */
        val ADULT_CATEGORIES = UrlFilterAccessibilityService.pornIds
        val GAMES_CATEGORIES = UrlFilterAccessibilityService.gameIds
        val SOCIAL_NETWORK_CATEGORIES = UrlFilterAccessibilityService.socialNetworkIds
        // No URL filter group holds shopping; 25000 is the id taken for it
        val SHOPPING_CATEGORIES = arrayOf(25000)
        val VIDEO_STREAM_CATEGORIES = UrlFilterAccessibilityService.videoStreamIds

        private val SETTINGS = mapOf(
            "SafeBrowsingWebProtectionCategoryMalicious" to MALICIOUS_CATEGORIES,
            "SafeBrowsingWebProtectionCategoryAdult" to ADULT_CATEGORIES,
            "SafeBrowsingWebProtectionCategoryGames" to GAMES_CATEGORIES,
            "SafeBrowsingWebProtectionCategorySocial" to SOCIAL_NETWORK_CATEGORIES,
            "SafeBrowsingWebProtectionCategoryShopping" to SHOPPING_CATEGORIES,
            "SafeBrowsingWebProtectionCategoryVideo" to VIDEO_STREAM_CATEGORIES
        )

        /** The network changed: later queries go to its DNS; [restart] also builds the tun anew. */
        @JvmStatic
        fun reconnect(service: LCVpnService, reason: String, restart: Boolean) {
            Logger.log("Reconnect, reason = $reason")
            if (service.tun == null) return
            if (restart) {
                service.stop()
                service.start()
            } else {
                service.upstream = service.networkDns()
            }
        }

        private fun u16(bytes: ByteArray, at: Int) = (bytes[at].toInt() and 0xff shl 8) or (bytes[at + 1].toInt() and 0xff)

        private fun put16(bytes: ByteArray, at: Int, value: Int) {
            bytes[at] = (value shr 8).toByte()
            bytes[at + 1] = value.toByte()
        }

        // Where the first question of a query ends, -1 when it is no query with one
        private fun questionEnd(dns: ByteArray): Int {
            if (dns.size < 17 || dns[2].toInt() and 0x80 != 0 || u16(dns, 4) < 1) return -1
            var at = 12
            while (at < dns.size) {
                val length = dns[at].toInt() and 0xff
                if (length == 0) return if (at + 5 <= dns.size) at + 5 else -1
                if (length and 0xc0 != 0) return -1
                at += 1 + length
            }
            return -1
        }

        private fun questionName(dns: ByteArray): String {
            val labels = ArrayList<String>()
            var at = 12
            while (dns[at].toInt() != 0) {
                val length = dns[at].toInt() and 0xff
                labels.add(String(dns, at + 1, length, Charsets.US_ASCII))
                at += 1 + length
            }
            return labels.joinToString(".").lowercase(Locale.ROOT)
        }

        // The question alone, answered "no such name"
        private fun noAddress(query: ByteArray, end: Int): ByteArray {
            val answer = query.copyOf(end)
            answer[2] = (0x80 or (query[2].toInt() and 0x79)).toByte() // a response; opcode and RD kept
            answer[3] = 0x83.toByte() // recursion available, NXDOMAIN
            put16(answer, 4, 1)
            for (i in 6 until 12) answer[i] = 0
            return answer
        }

        // The DNS answer in an IPv4/UDP packet from the address asked back to the asker
        private fun reply(request: ByteArray, ihl: Int, payload: ByteArray): ByteArray {
            val packet = ByteArray(28 + payload.size)
            packet[0] = 0x45
            put16(packet, 2, packet.size)
            packet[8] = 64
            packet[9] = 17
            System.arraycopy(request, 16, packet, 12, 4)
            System.arraycopy(request, 12, packet, 16, 4)
            put16(packet, 10, checksum(packet, 20))
            System.arraycopy(request, ihl + 2, packet, 20, 2)
            System.arraycopy(request, ihl, packet, 22, 2)
            put16(packet, 24, 8 + payload.size)
            // UDP checksum 0: none, which IPv4 allows
            System.arraycopy(payload, 0, packet, 28, payload.size)
            return packet
        }

        private fun checksum(bytes: ByteArray, length: Int): Int {
            var sum = 0
            for (i in 0 until length step 2) sum += u16(bytes, i)
            while (sum shr 16 != 0) sum = (sum and 0xffff) + (sum shr 16)
            return sum.inv() and 0xffff
        }
    }
}

package app.ui

import android.text.TextUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import logger.Logger

/**
 * Reads the ARP table via `ip neigh` and reports whether any MAC address
 * appears for more than one IP address.
 */
suspend fun checkSuspicious(): Boolean {
    val arpCache = HashMap<String, String>()

    try {
        val pb = ProcessBuilder().command(listOf("ip", "neigh")).redirectErrorStream(true)
        // The security.ip.command property may name another `ip` (tests point it at one printing their own table)
        System.getProperty("security.ip.command")?.let { pb.command(it, "neigh") }
        val process = pb.start()
        process.waitFor()

        // Any failure, including this one, is caught below, and the result is then based on
        // whatever entries were read, possibly none.
        if (process.exitValue() != 0) throw Exception("Unable to access ARP entries")

        val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
        do {
            val line = reader.readLine()

            Logger.log("$line" + "Result = ")

            if (line != null) {
                val splitLine = line.split(" ")

                // Lines without a fifth field have no MAC and are skipped.
                if (splitLine.size <= 4) continue
                // Only ARP (IPv4) entries with a MAC count: a host's IPv6 neighbour entries share the
                // MAC of its IPv4 one, and an entry without one ("dev wlan0  FAILED") has its state there
                if (splitLine[0].contains(':') || splitLine[3] != "lladdr") continue

                val ip = splitLine[0]
                val mac = splitLine[4]

                // A repeated IP overwrites its earlier MAC, so each IP counts once.
                arpCache[ip] = mac

                val inetAddress = InetAddress.getByName(ip)

                Logger.log("inetAddress = ${inetAddress.hostAddress}, ${inetAddress.hostName}, ${inetAddress.isLinkLocalAddress}, ${inetAddress.isLoopbackAddress}")
            }

            Thread.sleep(500)
        } while (!TextUtils.isEmpty(line))

        reader.close()
        process.destroy()
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        Logger.log("Done")
    }

    val uniqueSet = HashSet<String>()
    for (mac in arpCache.values) uniqueSet.add(mac)

    Logger.log("$arpCache" + "ARP table = ")
    Logger.log("$uniqueSet" + "Unique set = ")

    // True when fewer distinct MACs exist than IPs, e.g. three IPs sharing two MACs.
    val isSuspicious = uniqueSet.size != arpCache.size
    Logger.log("$isSuspicious" + "isSuspicious = ")

    return isSuspicious
}

/** The check as the block withContext runs. */
class WifiSuspicionChecker : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope) = checkSuspicious()
}

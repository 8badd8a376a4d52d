package com.ralsavo.sd3prj.security.service

import com.ralsavo.sd3prj.security.LCApplication
import com.ralsavo.sd3prj.security.database.LCRoomDatabase
import com.ralsavo.sd3prj.security.database.WebProtectionWhitelistDao.WebProtectionWhitelist
import com.ralsavo.sd3prj.security.server.LocalServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.Analytics

// The VPN's DNS filtering, driven through its packet side with categories from the local server
@RunWith(RobolectricTestRunner::class)
class LCVpnServiceTest {
    private lateinit var server: LocalServer
    private val forwarded = ArrayList<ByteArray>()
    // The network's DNS: answers with the query marked as a response
    private val filter = LCVpnService.DnsFilter { query ->
        forwarded.add(query)
        query.copyOf().also { it[2] = (it[2].toInt() or 0x80).toByte() }
    }
    private val db get() = LCApplication.getInstance().database

    @Before
    fun start() {
        server = LocalServer.start()
        // news.example.test is in 21000, a social network category
        Analytics.put(true, "SafeBrowsingWebProtectionCategorySocial", "SafeBrowsingCategory")
    }

    @After
    fun stop() {
        server.stop()
        LCRoomDatabase.instance?.close()
        LCRoomDatabase.instance = null
    }

    // An IPv4/UDP packet from 10.215.173.1:40000 to the VPN's DNS on port 53 asking for name's address
    internal fun packet(name: String): ByteArray {
        val question = name.split(".").flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } +
            listOf<Byte>(0, 0, 1, 0, 1)
        val dns = byteArrayOf(0x12, 0x34, 0x01, 0, 0, 1, 0, 0, 0, 0, 0, 0) + question.toByteArray()
        val ip = byteArrayOf(0x45, 0, 0, (28 + dns.size).toByte(), 0, 0, 0, 0, 64, 17, 0, 0, 10, 215.toByte(), 173.toByte(), 1,
            10, 215.toByte(), 173.toByte(), 2)
        val udp = byteArrayOf(0x9c.toByte(), 0x40, 0, 53, 0, (8 + dns.size).toByte(), 0, 0)
        return ip + udp + dns
    }

    private fun handle(name: String) = runBlocking(Dispatchers.IO) {
        val query = packet(name)
        filter.handle(query, query.size)!!
    }

    private fun records() = runBlocking(Dispatchers.IO) { db.webProtectionDao().getByTimeRange(0, Long.MAX_VALUE) }

    @Test
    fun blockedNameIsAnsweredWithNoAddressAndRecorded() {
        val reply = handle("www.news.example.test")
        val dns = reply.copyOfRange(28, reply.size)
        assertEquals(0x12, dns[0].toInt())
        assertEquals(3, dns[3].toInt() and 0x0f) // NXDOMAIN
        assertEquals(0, dns[7].toInt()) // no answer
        // from the DNS address back to the asker's port
        assertArrayEquals(byteArrayOf(10, 215.toByte(), 173.toByte(), 2, 10, 215.toByte(), 173.toByte(), 1), reply.copyOfRange(12, 20))
        assertArrayEquals(byteArrayOf(0, 53, 0x9c.toByte(), 0x40), reply.copyOfRange(20, 24))
        assertTrue(forwarded.isEmpty())
        val record = records().single()
        assertEquals("www.news.example.test", record.url)
        assertEquals(21000, record.category)
        // A second lookup of the same visit (AAAA after A) makes no second record
        handle("www.news.example.test")
        assertEquals(1, records().size)
    }

    @Test
    fun maliciousNameIsBlockedByItsReputation() {
        Analytics.put(true, "SafeBrowsingWebProtectionCategoryMalicious", "SafeBrowsingCategory")
        // phishing.example.test is rated 10: malicious, whatever its content categories
        handle("phishing.example.test")
        assertTrue(forwarded.isEmpty())
        assertEquals(10, records().single().category)
    }

    @Test
    fun otherNamesAreForwarded() {
        // casino.example.test is in 13000, no web-protection category
        val reply = handle("casino.example.test")
        assertEquals(1, forwarded.size)
        assertArrayEquals(forwarded[0].copyOf().also { it[2] = (it[2].toInt() or 0x80).toByte() }, reply.copyOfRange(28, reply.size))
        assertTrue(records().isEmpty())
    }

    @Test
    fun whitelistedNameIsForwarded() {
        runBlocking(Dispatchers.IO) { db.webProtectionWhitelistDao().insert(WebProtectionWhitelist("news.example.test", 1L)) }
        handle("news.example.test")
        assertEquals(1, forwarded.size)
        assertTrue(records().isEmpty())
    }
}

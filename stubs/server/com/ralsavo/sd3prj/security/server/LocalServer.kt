package com.ralsavo.sd3prj.security.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ralsavo.sd3prj.security.api.Cloud
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Stands in for the maker's cloud and the carrier's sign-in, which can't be had here: an HTTP server
 * on 127.0.0.1 answering the app's cloud calls from its own data (stubs/server/data): signatures,
 * cloud-scan verdicts, URL reputation and categories, SCS tickets, contacts backups kept per uid,
 * malware reports, carrier tokens and sessions, and its pages. Sign-in only lets the code run; every
 * licence answer (Google, account, carrier, activation) refuses.
 *
 * [start] points the app's cloud setting (system property [Cloud.PROPERTY]) at it, [stop] clears that setting.
 */
class LocalServer private constructor(private val data: File) {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "LocalServer").apply { isDaemon = true } }
    private val signatures = Signatures(data)
    private val jwtKey = UUID.randomUUID().toString().toByteArray()
    private val tickets = ConcurrentHashMap.newKeySet<String>()
    private val backups = ConcurrentHashMap<String, ByteArray>()

    /** The malware reports received, each as its JSON. */
    val reports: MutableList<JsonObject> = java.util.Collections.synchronizedList(ArrayList())

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        handle("/cas_api/v2/users/", ::cloudScan)
        handle("/scs/api/ticket") { ex ->
            val ticket = UUID.randomUUID().toString()
            tickets.add(ticket)
            json(ex, 200, mapOf("ticket" to ticket, "ds_list" to listOf("signature", "contacts", "report")))
        }
        handle("/scs/api/token") { ex ->
            val uid = uidOf(body(ex).str("code"))
            json(ex, 200, mapOf("id_token" to jwt(mapOf("sub" to uid)), "uid" to uid, "expires_in" to 3600))
        }
        handle("/scs/api/signature") { ex ->
            if (!signed(ex)) return@handle json(ex, 401, mapOf("error" to "ticket"))
            val version = signatures.version()
            if (query(ex)["version"] == version) return@handle send(ex, 304, null, null)
            ex.responseHeaders.add("Signature-Version", version)
            send(ex, 200, signatures.payload(), "application/octet-stream")
        }
        handle("/scs/api/cwg") { ex ->
            json(ex, 200, mapOf("id" to (listed(body(ex).str("url"))?.get(1)?.toIntOrNull() ?: 0)))
        }
        handle("/scs/api/wcf") { ex ->
            val categories = listed(body(ex).str("url"))?.getOrNull(2)?.split(",")?.map { it.toInt() }
            json(ex, 200, mapOf("categories" to (categories ?: emptyList())))
        }
        handle("/scs/api/report") { ex ->
            reports.add(body(ex))
            json(ex, 200, mapOf("result" to 0))
        }
        handle("/scs/api/contacts/") { ex ->
            if (!signed(ex)) return@handle json(ex, 401, mapOf("error" to "ticket"))
            val uid = ex.requestURI.path.substringAfterLast('/')
            if (ex.requestMethod == "PUT") {
                backups[uid] = ex.requestBody.readBytes()
                json(ex, 200, mapOf("result" to 0))
            } else {
                val backup = backups[uid] ?: return@handle json(ex, 404, mapOf("error" to "none"))
                send(ex, 200, backup, "application/octet-stream")
            }
        }
        handle("/scs/api/license/") { ex ->
            val refused = mapOf("licenseStatus" to false, "licenseExpiredDate" to null)
            json(ex, 200, mapOf("pay" to mapOf("google" to refused, "lionic" to refused), "result" to false))
        }
        handle("/mga/sps/oauth/oauth20/authorize") { ex ->
            val query = query(ex)
            val code = UUID.randomUUID().toString()
            ex.responseHeaders.add("Location", "${query["redirect_uri"]}?code=$code&state=${query["state"] ?: ""}")
            send(ex, 302, null, null)
        }
        handle("/mga/sps/oauth/oauth20/token") { ex ->
            val form = parse(String(ex.requestBody.readBytes()))
            val uid = uidOf(form["code"])
            val idToken = jwt(mapOf("sub" to uid, "paid_type" to 0, "sub_type" to 0))
            json(ex, 200, mapOf("id_token" to idToken, "access_token" to UUID.randomUUID().toString(), "token_type" to "Bearer", "expires_in" to 3600))
        }
        handle("/scs/carrier/api/session") { ex ->
            if (body(ex).str("id_token").isEmpty()) return@handle json(ex, 401, mapOf("error" to "token"))
            json(ex, 200, mapOf("session_id" to UUID.randomUUID().toString()))
        }
        handle("/scs/carrier/api/license") { ex ->
            val refused = mapOf("auth" to 0)
            json(ex, 200, mapOf("authResult" to mapOf("serviceSecurity" to refused, "serviceProtection" to refused)))
        }
        handle("/") { ex ->
            val page = "<html><body><h1>Local server</h1><p>${ex.requestURI.path.escape()}</p></body></html>"
            send(ex, 200, page.toByteArray(), "text/html; charset=utf-8")
        }
        server.executor = executor
        server.start()
    }

    fun stop() {
        System.clearProperty(Cloud.PROPERTY)
        server.stop(0)
        executor.shutdownNow()
    }

    // Verdicts for the files of a signed query: a file matching a malware list entry gets its name.
    private fun cloudScan(ex: HttpExchange) {
        val bytes = ex.requestBody.readBytes()
        val md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes))
        val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("SIGV1 ")?.split(":", limit = 2)
        val key = lines("clients.txt").firstOrNull { it[0] == auth?.getOrNull(0) }?.getOrNull(1)
        val expected = key?.let { hmac("HmacSHA1", it, "POST\n$md5\napplication/json\n${ex.requestHeaders.getFirst("Timestamp")}") }
        if (!ex.requestURI.path.endsWith("/queries") || ex.requestHeaders.getFirst("Content-MD5") != md5 ||
            expected == null || expected != auth?.getOrNull(1)
        ) return json(ex, 401, mapOf("error" to "signature"))
        val malware = lines("malware.txt")
        val answers = JsonParser.parseString(String(bytes)).asJsonObject.getAsJsonArray("data").map { item ->
            val file = item.asJsonObject
            val fields = mapOf("pkg" to file.str("pgkname"), "sha1" to file.str("sha1"), "dexsha1" to file.str("dexsha1"), "sigsha1" to file.str("sigsha1"))
            val hit = malware.firstOrNull { entry ->
                entry.drop(1).any { it.substringBefore('=').let { k -> fields[k]?.isNotEmpty() == true && fields[k] == it.substringAfter('=') } }
            }
            if (hit == null) mapOf("id" to file.get("id").asInt, "vname" to "", "sens" to 0, "sev" to 0)
            else mapOf("id" to file.get("id").asInt, "vname" to hit[0], "sens" to 1, "sev" to 3)
        }
        json(ex, 200, mapOf("data" to answers))
    }

    // The urls.txt line whose host is the URL's host or one of its parents
    private fun listed(url: String): List<String>? {
        val host = (if (url.contains("://")) url else "http://$url").let {
            runCatching { java.net.URI(it).host }.getOrNull()
        }?.lowercase() ?: return null
        return lines("urls.txt").firstOrNull { host == it[0] || host.endsWith("." + it[0]) }
    }

    private fun signed(ex: HttpExchange): Boolean {
        val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("SCS ")?.split(":", limit = 2) ?: return false
        if (auth.size != 2 || auth[0] !in tickets) return false
        val canonical = "${ex.requestMethod}\n${ex.requestURI.rawPath}\n${ex.requestHeaders.getFirst("Timestamp")}"
        return hmac("HmacSHA256", auth[0], canonical) == auth[1]
    }

    private fun hmac(algorithm: String, key: String, text: String): String {
        val mac = Mac.getInstance(algorithm)
        mac.init(SecretKeySpec(key.toByteArray(), algorithm))
        return Base64.getEncoder().encodeToString(mac.doFinal(text.toByteArray()))
    }

    // A signed JWT whose base64url payload also reads right through a plain base64 decoder
    private fun jwt(claims: Map<String, Any>): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        var json = gson.toJson(claims + ("iat" to System.currentTimeMillis() / 1000))
        while (json.length % 3 != 0 || encoder.encodeToString(json.toByteArray()).any { it == '-' || it == '_' })
            json = json.dropLast(1) + " }"
        val payload = encoder.encodeToString(json.toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(jwtKey, "HmacSHA256")) }
        return "$header.$payload." + encoder.encodeToString(mac.doFinal("$header.$payload".toByteArray()))
    }

    private fun uidOf(code: String?): String =
        "u" + MessageDigest.getInstance("SHA-1").digest((code ?: "").toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }

    private fun lines(name: String): List<List<String>> =
        File(data, name).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .map { it.split(Regex("\\s+")) }

    private fun body(ex: HttpExchange): JsonObject =
        JsonParser.parseString(String(ex.requestBody.readBytes()).ifEmpty { "{}" }).asJsonObject

    private fun JsonObject.str(name: String): String =
        get(name)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun query(ex: HttpExchange) = parse(ex.requestURI.rawQuery ?: "")

    private fun parse(form: String): Map<String, String> =
        form.split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun String.escape() = URLEncoder.encode(this, "UTF-8")

    private fun json(ex: HttpExchange, code: Int, value: Any) =
        send(ex, code, gson.toJson(value).toByteArray(), "application/json")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray?, type: String?) {
        type?.let { ex.responseHeaders.add("Content-Type", it) }
        ex.sendResponseHeaders(code, if (bytes == null) -1 else bytes.size.toLong())
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }

    private fun handle(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { ex ->
            try {
                handler(ex)
            } catch (e: Exception) {
                runCatching { json(ex, 500, mapOf("error" to e.toString())) }
                ex.close()
            }
        }
    }

    companion object {
        /** Starts a server on a free port of 127.0.0.1 with the data in [data] and points the app at it. */
        @JvmStatic
        @JvmOverloads
        fun start(data: File = File(System.getProperty("security.server.data", "stubs/server/data"))): LocalServer {
            val server = LocalServer(data)
            System.setProperty(Cloud.PROPERTY, server.url)
            return server
        }
    }
}

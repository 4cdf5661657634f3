// Stand-in, in stubs/, for the insurer's REST server, the state sign-in service (ESIA), an SNTP time
// server and Google Drive's files API: one in-process server on loopback, plain HTTP, started by tests
// and by the host program.
package com.ru.autoins.stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom

object StubServer {
    private var current: Running? = null

    /** Starts the stand-in on free loopback ports; a second call while it runs returns the same one. */
    @Synchronized
    fun start(dataFile: File = File("stubs/data.json")): Running =
        current ?: Running(dataFile).also { current = it }

    class Running internal constructor(dataFile: File) {
        private val loopback = InetAddress.getByName("127.0.0.1")
        private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        private val sntp = SntpResponder(loopback)
        /**
         * Plain http on a random loopback port, where Google Drive is served over https.
         */
        val baseUrl: String = "http://127.0.0.1:${http.address.port}/"
        val apiUrl: String = baseUrl + "mp-rest-1.0/rest/"
        val ntpHost: String = "127.0.0.1:${sntp.port}"
        val driveRootUrl: String = baseUrl
        val driveToken: String = randomHex(24)
        private val rest = RestApi(baseUrl, dataFile)
        private val drive = DriveApi(baseUrl, driveToken)

        val uploadedFiles: Map<String, File> get() = rest.uploads.toMap()
        val accidents: List<JsonObject> get() = rest.accidents.toList()
        val driveFiles: List<DriveFile> get() = drive.files.values.toList()

        init {
            http.createContext("/mp-rest-1.0/rest/", guarded(rest::handleRest))
            http.createContext("/esia/", guarded(rest::handleEsia))
            http.createContext("/drive/", guarded(drive::handle))
            http.createContext("/upload/drive/", guarded(drive::handle))
            http.createContext("/download/drive/", guarded(drive::handle))
            http.start()
        }

        fun stop() {
            http.stop(0)
            sntp.close()
            rest.close()
            synchronized(StubServer) { if (current === this) current = null }
        }
    }
}

/** Points the app at the stand-in through the system properties it reads. */
fun StubServer.Running.applySettings() {
    System.setProperty("rsa.api.url", apiUrl)
    System.setProperty("rsa.ntp.host", ntpHost)
    System.setProperty("rsa.drive.url", driveRootUrl)
}

internal val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
private val random = SecureRandom()

internal fun randomHex(bytes: Int): String =
    ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

private fun guarded(handler: (HttpExchange) -> Unit) = HttpHandler { ex ->
    try {
        handler(ex)
    } catch (e: Exception) {
        e.printStackTrace()
        // Any exception becomes a 500 with the exception text as plain text, not the JSON error
        // body Drive sends.
        runCatching { ex.send(500, (e.toString()).toByteArray(), "text/plain; charset=utf-8") }
    } finally {
        ex.close()
    }
}

internal fun HttpExchange.send(code: Int, body: ByteArray, type: String = "application/json; charset=utf-8") {
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.use { it.write(body) }
}

internal fun HttpExchange.sendJson(code: Int, json: JsonObject) = send(code, gson.toJson(json).toByteArray())

internal fun HttpExchange.query(): Map<String, String> =
    (requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

internal class Part(val headers: Map<String, String>, val bytes: ByteArray) {
    private val disposition = headers["content-disposition"] ?: ""
    val name: String? = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1)
    val filename: String? = Regex("""\bfilename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
}

/** Splits a multipart body (form-data or related) at the boundary given in [contentType]. */
internal fun parseMultipart(contentType: String?, body: ByteArray): List<Part> {
    val boundary = Regex("""boundary="?([^";]+)"?""").find(contentType ?: "")?.groupValues?.get(1) ?: return emptyList()
    val text = String(body, Charsets.ISO_8859_1) // one char per byte, so bytes survive the round trip
    return text.split("--$boundary").drop(1).takeWhile { !it.startsWith("--") }.mapNotNull { seg ->
        val s = seg.removePrefix("\r\n")
        val end = s.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
        val headers = String(s.substring(0, end).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            .lines().filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        Part(headers, s.substring(end + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
}

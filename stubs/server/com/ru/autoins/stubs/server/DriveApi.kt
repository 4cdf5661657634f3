// Stand-in, in stubs/, for Google Drive's v3 files API (drive/, upload/drive/, download/drive/v3/files), as
// the Drive Java client calls it when pointed here with setRootUrl; files are kept in memory.
package com.ru.autoins.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream

/** A file held by the Drive stand-in; space is "appDataFolder" for files created under that parent, else "drive". */
class DriveFile(val id: String, val name: String, val mimeType: String, val space: String, val bytes: ByteArray) {
    override fun toString() = "DriveFile($id, $name, $mimeType, $space, ${bytes.size} bytes)"
}

internal class DriveApi(private val baseUrl: String, private val token: String) {
    val files = ConcurrentHashMap<String, DriveFile>()
    private class Session(val fileId: String?, val metadata: JsonObject, val contentType: String?, val data: ByteArrayOutputStream = ByteArrayOutputStream())
    private val sessions = ConcurrentHashMap<String, Session>()

    fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().let { raw -> // the Google client gzips request bodies
            if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(raw.inputStream()).readBytes() else raw
        }
        // Drive accepts any valid OAuth access token; here only the one random token made at start
        // passes.
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $token")
            return ex.sendJson(401, apiError(401, "Missing or wrong bearer token"))
        val q = ex.query()
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
        val path = ex.requestURI.path
        val upload = path.startsWith("/upload/")
        val id = path.substringAfter("/drive/v3/files", "?").trim('/').ifEmpty { null }
        if (id == "?") return ex.sendJson(404, apiError(404, "Not found: $path"))
        if (id != null && method != "PUT" && !files.containsKey(id)) return ex.sendJson(404, apiError(404, "File not found: $id"))
        val contentType = ex.requestHeaders.getFirst("Content-Type")
        // Only create, update, get, media download, list and uploads are served; a DELETE, which
        // Drive answers with 204, gets 405 here.
        when {
            upload && q["upload_id"] != null && method == "PUT" -> resumableChunk(ex, q.getValue("upload_id"), body)
            upload && q["uploadType"] == "resumable" && (method == "POST" && id == null || method == "PATCH" && id != null) -> {
                val sid = UUID.randomUUID().toString()
                sessions[sid] = Session(id, metadataOf(body), ex.requestHeaders.getFirst("X-Upload-Content-Type"))
                ex.responseHeaders.set("Location", "${baseUrl}upload/drive/v3/files?uploadType=resumable&upload_id=$sid")
                ex.send(200, ByteArray(0))
            }
            upload && q["uploadType"] == "multipart" && (method == "POST" || method == "PATCH") -> {
                val parts = parseMultipart(contentType, body)
                if (parts.size != 2) return ex.sendJson(400, apiError(400, "Expected metadata and media parts"))
                ex.sendJson(200, save(id, metadataOf(parts[0].bytes), parts[1].bytes, parts[1].headers["content-type"]).json())
            }
            upload -> ex.sendJson(400, apiError(400, "Unsupported upload request"))
            method == "GET" && id == null -> list(ex, q)
            method == "GET" && q["alt"] == "media" -> media(ex, files.getValue(id!!))
            method == "GET" -> ex.sendJson(200, files.getValue(id!!).json())
            method == "POST" && id == null || method == "PATCH" && id != null ->
                ex.sendJson(200, save(id, metadataOf(body), null, null).json())
            else -> ex.sendJson(405, apiError(405, "Unsupported: $method $path"))
        }
    }

    private fun resumableChunk(ex: HttpExchange, sid: String, body: ByteArray) {
        val session = sessions[sid] ?: return ex.sendJson(404, apiError(404, "No upload session $sid"))
        session.data.write(body)
        // "bytes a-b/total", "bytes a-b/*" (length not known yet) or "bytes */total" (empty or status query)
        val range = Regex("""bytes (\d+-\d+|\*)/(\d+|\*)""").find(ex.requestHeaders.getFirst("Content-Range") ?: "bytes */${body.size}")
        val total = range?.groupValues?.get(2)?.toLongOrNull()
        if (total == null || session.data.size() < total) {
            if (session.data.size() > 0) ex.responseHeaders.set("Range", "bytes=0-${session.data.size() - 1}")
            return ex.send(308, ByteArray(0))
        }
        sessions.remove(sid)
        ex.sendJson(200, save(session.fileId, session.metadata, session.data.toByteArray(), session.contentType).json())
    }

    private fun save(id: String?, meta: JsonObject, bytes: ByteArray?, contentType: String?): DriveFile {
        val old = id?.let { files.getValue(it) }
        val parents = meta.getAsJsonArray("parents")?.map { it.asString } ?: emptyList()
        val file = DriveFile(
            id = old?.id ?: UUID.randomUUID().toString().replace("-", ""),
            name = meta.str("name") ?: old?.name ?: "Untitled",
            mimeType = meta.str("mimeType") ?: contentType?.takeIf { old == null } ?: old?.mimeType ?: "application/octet-stream",
            space = old?.space ?: if ("appDataFolder" in parents) "appDataFolder" else "drive",
            bytes = bytes ?: old?.bytes ?: ByteArray(0),
        )
        files[file.id] = file
        return file
    }

    private fun list(ex: HttpExchange, q: Map<String, String>) {
        val query = q["q"] ?: ""
        val mime = Regex("""mimeType\s*=\s*'([^']*)'""").find(query)?.groupValues?.get(1)
        val rest = query.replace(Regex("""mimeType\s*=\s*'[^']*'|trashed\s*=\s*false|\band\b"""), "").trim()
        // Drive's query language has many more terms, such as name or parents; here anything
        // besides mimeType equality, trashed = false and the word and is refused with 400.
        if (rest.isNotEmpty()) return ex.sendJson(400, apiError(400, "Unsupported query: $query"))
        val spaces = (q["spaces"] ?: "drive").split(',').map { it.trim() }
        // No paging: every match comes back in one list with no nextPageToken, and pageSize and
        // orderBy are ignored.
        val found = files.values.filter { it.space in spaces && (mime == null || it.mimeType == mime) }
        ex.sendJson(200, JsonObject().apply {
            addProperty("kind", "drive#fileList")
            addProperty("incompleteSearch", false)
            add("files", JsonArray().apply { found.forEach { add(it.json()) } })
        })
    }

    private fun media(ex: HttpExchange, file: DriveFile) {
        val range = Regex("""bytes=(\d+)-(\d*)""").find(ex.requestHeaders.getFirst("Range") ?: "")
        if (range == null || file.bytes.isEmpty()) return ex.send(200, file.bytes, file.mimeType)
        val from = range.groupValues[1].toInt().coerceAtMost(file.bytes.size - 1)
        val to = (range.groupValues[2].toIntOrNull() ?: Int.MAX_VALUE).coerceAtMost(file.bytes.size - 1)
        ex.responseHeaders.set("Content-Range", "bytes $from-$to/${file.bytes.size}")
        ex.send(206, file.bytes.copyOfRange(from, to + 1), file.mimeType)
    }

    private fun metadataOf(body: ByteArray): JsonObject =
        if (body.isEmpty()) JsonObject() else JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject

    /**
     * The fields parameter is ignored: every file resource carries only kind, id, name and
     * mimeType, while Drive returns whichever fields are asked for.
     */
    private fun DriveFile.json() = JsonObject().apply {
        addProperty("kind", "drive#file"); addProperty("id", id); addProperty("name", name); addProperty("mimeType", mimeType)
    }

    private fun apiError(code: Int, message: String) = JsonObject().apply {
        add("error", JsonObject().apply { addProperty("code", code); addProperty("message", message) })
    }
}

// Stand-in, in stubs/, for the insurer's REST server (mp-rest-1.0/rest/*) and the pages of the state
// sign-in service (ESIA) that issue a one-time code; works on the users and policies of stubs/data.json.
package com.ru.autoins.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLEncoder
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

internal class RestApi(private val baseUrl: String, dataFile: File) {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val users = data.getAsJsonArray("users").map { it.asJsonObject }.associateBy { it.str("userId")!! }
    private val policies = data.getAsJsonArray("policies").map { it.asJsonObject }
    private val codes = ConcurrentHashMap<String, Pair<String, Long>>() // code -> (userId, issued at)
    private val uploadDir = Files.createTempDirectory("stub-uploads").toFile()
    val uploads = ConcurrentHashMap<String, File>()
    val accidents = CopyOnWriteArrayList<JsonObject>()
    private var dtpCounter = 0

    fun close() = uploadDir.deleteRecursively()

    fun handleRest(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        val h = ex.requestHeaders
        if (h.getFirst("mobileAppLogin") != LOGIN || h.getFirst("mobileAppPassword") != PASSWORD)
            return ex.sendJson(401, fail("Нет учётных данных приложения", 401))
        if (ex.requestMethod != "POST") return ex.sendJson(405, fail("Нужен POST", 405))
        val endpoint = ex.requestURI.path.removePrefix("/mp-rest-1.0/rest/")
        if (endpoint == "uploadfile") return ex.sendJson(200, uploadFile(ex, body))
        val req = runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrNull()
            ?: return ex.sendJson(200, fail("Тело запроса не является объектом JSON", BAD_FIELD))
        val answer = when (endpoint) {
            "esia-link" -> esiaLink(req)
            "user-data" -> userData(req)
            "policy-serial-key-list" -> ok().apply {
                add("policySerialKeyList", JsonArray().apply { policies.mapNotNull { it.str("policySerialKey") }.distinct().sorted().forEach(::add) })
            }
            "policy-info-extended" -> policyInfo(req)
            "dtp" -> dtp(req)
            else -> return ex.sendJson(404, fail("Нет такого метода: $endpoint", 404))
        }
        ex.sendJson(200, answer)
    }

    private fun esiaLink(req: JsonObject): JsonObject {
        val guid = req.str("guid")
            ?: return JsonObject().apply {
                addProperty("statusCode", 0); addProperty("statusMessage", "Не указан guid")
                add("errors", JsonArray().apply { add("Не указан guid") }); add("esia-link", JsonNull.INSTANCE)
            }
        return ok().apply { addProperty("esia-link", "${baseUrl}esia/login?guid=${enc(guid)}") }
    }

    private fun userData(req: JsonObject): JsonObject {
        val issued = req.str("code")?.let { codes.remove(it) }
        if (issued == null || System.currentTimeMillis() - issued.second > CODE_LIFETIME_MS)
            return fail("Код авторизации недействителен", BAD_CODE).apply { add("userId", JsonNull.INSTANCE) }
        val user = users.getValue(issued.first)
        user.get("errorCode")?.takeUnless { it.isJsonNull }?.asInt?.let { code ->
            return fail(USER_ERRORS[code] ?: "Ошибка входа", code).apply { add("userId", JsonNull.INSTANCE) }
        }
        return ok().apply {
            addProperty("userId", issued.first)
            add("drivingLicenseESIA", user.get("drivingLicense") ?: JsonNull.INSTANCE)
        }
    }

    private fun policyInfo(req: JsonObject): JsonObject {
        val series = req.str("policySerialKey")
        val number = req.str("policyNumberKey")
        if (series == null || number == null)
            return fail("Не указаны серия и номер полиса", BAD_FIELD).apply { add("policyInfoExtended", JsonArray()) }
        return ok().apply {
            add("policyInfoExtended", JsonArray().apply {
                policies.filter { it.str("policySerialKey") == series && it.str("policyNumberKey") == number }.forEach { add(it.deepCopy()) }
            })
        }
    }

    private fun uploadFile(ex: HttpExchange, body: ByteArray): JsonObject {
        val part = parseMultipart(ex.requestHeaders.getFirst("Content-Type"), body).firstOrNull { it.name == "file" }
            ?: return fail("Нет части file в multipart-запросе", BAD_FIELD).apply { add("fileGuid", JsonNull.INSTANCE) }
        val fileGuid = UUID.randomUUID().toString()
        val ext = part.filename?.substringAfterLast('.', "")?.filter { it.isLetterOrDigit() }?.take(8) ?: ""
        val file = File(uploadDir, if (ext.isEmpty()) fileGuid else "$fileGuid.$ext").apply { writeBytes(part.bytes) }
        uploads[fileGuid] = file
        return ok().apply { addProperty("fileGuid", fileGuid) }
    }

    private fun dtp(req: JsonObject): JsonObject {
        val problems = mutableListOf<Pair<Int, String>>()
        fun need(value: String?, what: String) { if (value == null) problems += BAD_FIELD to "Не указано: $what" }
        val info = req.obj("dtpInfo")
        val p1 = req.obj("participant1")
        val p2 = req.obj("participant2")
        val photos = mutableListOf<String>()
        fun photo(value: String?, what: String) { need(value, what); value?.let(photos::add) }

        if (info == null) problems += BAD_FIELD to "Не указано: dtpInfo"
        for (i in 1..3) photo(info?.str("photoRelativePosition${i}Id"), "фото взаимного расположения $i")
        var damaged = 0
        for ((n, p) in listOf(1 to p1, 2 to p2)) {
            if (p == null) { problems += BAD_FIELD to "Не указано: участник $n"; continue }
            need(p.str("vehicleType"), "тип ТС участника $n")
            need(p.obj("policy")?.str("policyId"), "полис участника $n")
            photo(p.str("photoVINOrLPId"), "фото VIN или номера участника $n")
            p.get("damagedPartList")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { entry ->
                entry.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { (_, v) ->
                    damaged++
                    photo(v.text(), "фото повреждения участника $n")
                }
            }
        }
        if (damaged == 0) problems += BAD_FIELD to "Не указано ни одного повреждения"
        val licence = p1?.obj("drivingLicenseManually")
        need(licence?.str("series"), "серия водительского удостоверения")
        need(licence?.str("number"), "номер водительского удостоверения")
        need(licence?.str("issueDate"), "дата выдачи водительского удостоверения")
        req.obj("witnessInfo")?.let {
            photo(it.str("photoWitnessVehicleGeneralId"), "общее фото ТС свидетеля")
            photo(it.str("photoWitnessVehicleLPId"), "фото номера ТС свидетеля")
        }
        req.get("otherPhotos")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { entry ->
            entry.takeIf { it.isJsonObject }?.asJsonObject?.keySet()?.forEach(photos::add)
        }
        photos.filter { !uploads.containsKey(it) }.distinct().forEach { problems += UNKNOWN_FILE to "Файл не загружен: $it" }

        println("[server] dtp: ${if (problems.isEmpty()) "accepted" else problems.joinToString { it.second }}; photo ids: ${photos.joinToString()}")
        if (problems.isNotEmpty()) return JsonObject().apply {
            addProperty("statusCode", 0)
            addProperty("statusMessage", problems.first().second)
            add("errors", JsonArray().apply { problems.forEach { (c, m) -> add(error(c, m)) } })
            add("DTPNumber", JsonNull.INSTANCE)
        }
        accidents += req.deepCopy()
        return ok().apply { addProperty("DTPNumber", "%08d".format(++dtpCounter)) }
    }

    fun handleEsia(ex: HttpExchange) {
        ex.requestBody.readBytes()
        val q = ex.query()
        when (ex.requestURI.path) {
            "/esia/login" -> {
                val guid = q["guid"] ?: return html(ex, 400, "Не указан guid")
                // Every user from the data file is offered as a plain link and no password is
                // asked, unlike the real ESIA sign-in; choosing one goes to approve, which issues
                // the one-time code.
                html(ex, 200, "<h1>Вход (стенд)</h1><ul>" + users.values.joinToString("") {
                    "<li><a href=\"${baseUrl}esia/approve?guid=${enc(guid)}&amp;user=${enc(it.str("userId")!!)}\">${it.str("name")}</a></li>"
                } + "</ul>")
            }
            "/esia/approve" -> {
                val user = q["user"]?.takeIf { it in users } ?: return html(ex, 404, "Нет такого пользователя")
                val code = randomHex(16)
                codes[code] = user to System.currentTimeMillis()
                ex.responseHeaders.set("Location", "${baseUrl}esia/callback?code=$code")
                ex.send(302, ByteArray(0))
            }
            "/esia/callback" -> html(ex, 200, "<h1>Signed in</h1>")
            else -> html(ex, 404, "Нет такой страницы")
        }
    }

    private fun html(ex: HttpExchange, code: Int, body: String) = ex.send(
        code, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>$body</body></html>".toByteArray(),
        "text/html; charset=utf-8"
    )

    private fun ok() = JsonObject().apply {
        addProperty("statusCode", 1); addProperty("statusMessage", ""); add("errors", JsonArray())
    }

    private fun fail(message: String, code: Int) = JsonObject().apply {
        addProperty("statusCode", 0); addProperty("statusMessage", message)
        add("errors", JsonArray().apply { add(error(code, message)) })
    }

    private fun error(code: Int, message: String) = JsonObject().apply { addProperty("code", code); addProperty("message", message) }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object {
        const val LOGIN = "MOBILE_APP_LOGIN"
        const val PASSWORD = "MOBILE_APP_PASSWORD"
        const val CODE_LIFETIME_MS = 10 * 60 * 1000L
        const val BAD_CODE = 1001      // unknown, used or expired sign-in code
        const val BAD_FIELD = 1002     // missing or malformed field
        const val UNKNOWN_FILE = 1003  // photo id that uploadfile did not issue
        val USER_ERRORS = mapOf(
            1032 to "Учётная запись не подтверждена",
            1031 to "Ошибка данных авторизации",
            1006 to "Сервис авторизации недоступен",
        )
    }
}

private fun JsonElement.text(): String? = when {
    isJsonNull -> null
    isJsonPrimitive -> asString.takeIf { it.isNotBlank() }
    else -> toString()
}

internal fun JsonObject.str(name: String): String? = get(name)?.text()
internal fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

/*
 * Stand-in for the app's REST backend, which can't be had here. It serves every route that
 * com.lorsatro.collaborate.api.APIService declares, at the same paths and with the same JSON
 * shapes, from records kept in memory and loaded at start from a JSON data file
 * (stubs/server/data.json). It listens on the loopback address only.
 */
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID

/**
 * One server on [port] (0 = a free port) with the records of [dataFile]. Each top-level array of
 * the file is a kind of record ("contents", "courses", "members", …); what a POST, PATCH or
 * DELETE changes is what later GETs return. Replies are {"data": …}, or {"error": …} with 401
 * (no signed-in member), 404 (unknown app, route, id or code) or 409 (code already redeemed).
 */
class StubServer(private val port: Int = 0, dataFile: File = File(DATA_FILE)) {

    private val gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
    private val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    private var server: HttpServer? = null

    private class HttpError(val code: Int, message: String) : Exception(message)

    private class Request(val method: String, val path: List<String>, val query: Map<String, String>,
                          val data: JsonObject, val memberId: String)

    /**
     * Starts listening and returns the port.
     */
    fun start(): Int {
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        httpServer.createContext("/") { exchange -> handle(exchange) }
        httpServer.start()
        server = httpServer
        return httpServer.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /**
     * A copy of the records of one kind as they are now, e.g. records("push_tokens").
     */
    @Synchronized
    fun records(kind: String): List<JsonObject> = table(kind).map { it.asJsonObject.deepCopy() }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val reply = JsonObject()
        val status = try {
            reply.add("data", route(read(exchange)))
            200
        } catch (e: HttpError) {
            reply.addProperty("error", e.message)
            e.code
        } catch (e: RuntimeException) {
            e.printStackTrace()
            reply.addProperty("error", e.toString())
            500
        }
        val bytes = gson.toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun read(exchange: HttpExchange): Request {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }
            .associate {
                val key = it.substringBefore("=")
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
        val text = exchange.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val memberId = (exchange.requestHeaders.getFirst("Authorization") ?: "").removePrefix("Bearer").trim()
        return Request(exchange.requestMethod, exchange.requestURI.path.split("/").filter { it.isNotEmpty() },
            query, body.getAsJsonObject("data") ?: JsonObject(), memberId)
    }

    private fun route(request: Request): JsonElement {
        val path = request.path
        if (path.size < 3 || path[0] != "apps") throw HttpError(404, "no route /${path.joinToString("/")}")
        val appId = path[1]
        find("apps", appId) ?: throw HttpError(404, "no app $appId")
        val rest = path.drop(2)
        val id = rest.getOrElse(1) { "" }
        val pattern = rest.mapIndexed { i, segment -> if (i == 1) "{}" else segment }.joinToString("/")
        return when ("${request.method} $pattern") {
            "GET setup" -> one("app_setups", appId)
            "GET welcome" -> byCode("welcome", "app_id", appId)
            "POST push_tokens" -> addPushToken(request.data)
            "PATCH push_tokens/{}" -> updatePushToken(one("push_tokens", id), request.data)
            "POST push_tokens/{}/member" -> setTokenMember(id, signedIn(request).str("id"))
            "DELETE push_tokens/{}/member" -> setTokenMember(id, "")
            "POST contents/{}/subscription" -> subscribe(one("contents", id), true)
            "DELETE contents/{}/subscription" -> subscribe(one("contents", id), false)
            "PATCH lessons/{}" -> one("lessons", id).also { copy(request.data, it, "is_completed") }.let { idOf(it) }
            "GET journal_entries" -> list("journal_entries", request.query + ("member_id" to request.memberId))
            "POST journal_entries" -> saveJournalEntry(request.memberId, request.data)
            "DELETE journal_entries/{}" -> deleteJournalEntry(one("journal_entries", id))
            "POST password_resets" -> resetPassword(request.data)
            "GET member" -> withoutPassword(request.query["email"]?.let { memberByEmail(it) } ?: signedIn(request))
            "PATCH member" -> updateMember(signedIn(request), request.data)
            "DELETE member" -> signedIn(request).also { table("members").remove(it) }.let { idOf(it) }
            "POST launched_apps" -> registerLaunchedApp(request.data)
            "PATCH launched_apps/{}" -> one("launched_apps", id).also { copy(request.data, it, "active") }.let { idOf(it) }
            "POST track_items" -> trackItem(number(request.data))
            "POST track_offers" -> byCode("track_offers", "code", number(request.data))
            "POST course_unlocks" -> unlockCourse(signedIn(request), number(request.data))
            "POST tag_unlocks" -> unlockTag(signedIn(request), number(request.data))
            "POST tracks" -> addTrack(request)
            "PATCH tracks/{}" -> one("tracks", id).also { copy(request.data, it, "message", "receive_messages") }.let { idOf(it) }
            else -> when {
                request.method == "GET" && rest.size == 1 && rest[0] in LISTS -> list(rest[0], request.query)
                request.method == "GET" && rest.size == 2 && rest[0] in LISTS -> one(rest[0], id)
                else -> throw HttpError(404, "no route ${request.method} /${path.joinToString("/")}")
            }
        }
    }

    // Records

    private fun table(kind: String): JsonArray =
        data.getAsJsonArray(kind) ?: JsonArray().also { data.add(kind, it) }

    private fun find(kind: String, id: String): JsonObject? = byCodeOrNull(kind, "id", id)

    private fun one(kind: String, id: String): JsonObject = find(kind, id) ?: throw HttpError(404, "no $kind $id")

    private fun byCodeOrNull(kind: String, field: String, code: String): JsonObject? =
        table(kind).map { it.asJsonObject }.firstOrNull { it.str(field) == code }

    private fun byCode(kind: String, field: String, code: String): JsonObject =
        byCodeOrNull(kind, field, code) ?: throw HttpError(404, "no $kind with $field $code")

    /**
     * The records whose fields equal the query options. An option names a field directly
     * ("featured", "category_id", "course_id", "directory_id", "is_enrolled", …) or through
     * ALIASES ("content_type" → "type", "intent_id" → "id"); an option that no record of this
     * kind has as a field does not filter.
     */
    private fun list(kind: String, query: Map<String, String>): JsonArray {
        val records = table(kind).map { it.asJsonObject }
        val filters = query.mapKeys { ALIASES[it.key] ?: it.key }
            .filterKeys { field -> records.any { it.has(field) } }
        val result = JsonArray()
        records.filter { record -> filters.all { (field, value) -> record.str(field) == value } }
            .forEach { result.add(it) }
        return result
    }

    private fun JsonObject.str(field: String): String =
        get(field)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun idOf(record: JsonObject) = JsonObject().apply { addProperty("id", record.str("id")) }

    private fun newId(prefix: String) = "$prefix-${UUID.randomUUID().toString().take(8)}"

    /**
     * Copies the given fields that the request holds onto the record.
     */
    private fun copy(from: JsonObject, to: JsonObject, vararg fields: String) {
        fields.filter { from.has(it) }.forEach { to.add(it, from.get(it).deepCopy()) }
    }

    private fun signedIn(request: Request): JsonObject {
        if (request.memberId.isEmpty()) throw HttpError(401, "not signed in")
        return find("members", request.memberId) ?: throw HttpError(401, "no member ${request.memberId}")
    }

    private fun memberByEmail(email: String): JsonObject =
        table("members").map { it.asJsonObject }.firstOrNull { it.str("email").equals(email.trim(), true) }
            ?: throw HttpError(404, "no member $email")

    private fun withoutPassword(member: JsonObject) = member.deepCopy().apply { remove("password") }

    private fun number(data: JsonObject): String = data.str("item_number").trim()

    // Push tokens and launched apps

    private fun addPushToken(data: JsonObject): JsonObject {
        val record = JsonObject().apply {
            addProperty("id", newId("push"))
            addProperty("member_id", "")
        }
        copy(data, record, "token", "device", "active")
        table("push_tokens").add(record)
        return idOf(record)
    }

    private fun updatePushToken(record: JsonObject, data: JsonObject): JsonObject {
        copy(data, record, "token", "device", "active")
        return idOf(record)
    }

    private fun setTokenMember(token: String, memberId: String): JsonObject {
        val record = byCode("push_tokens", "token", token)
        record.addProperty("member_id", memberId)
        return idOf(record)
    }

    private fun registerLaunchedApp(data: JsonObject): JsonObject {
        val app = one("apps", data.str("app_id"))
        val record = byCodeOrNull("launched_apps", "app_id", app.str("id")) ?: JsonObject().also {
            it.addProperty("id", newId("launched"))
            it.addProperty("app_id", app.str("id"))
            table("launched_apps").add(it)
        }
        record.addProperty("name", app.str("name"))
        copy(data, record, "active")
        return idOf(record)
    }

    // Action lists, lessons and journal entries

    private fun subscribe(content: JsonObject, subscribed: Boolean): JsonObject {
        content.addProperty("is_subscribed", subscribed)
        return idOf(content)
    }

    private fun section(lesson: JsonObject, sectionId: String): JsonObject =
        (lesson.getAsJsonArray("sections") ?: JsonArray()).map { it.asJsonObject }
            .firstOrNull { it.str("id") == sectionId } ?: throw HttpError(404, "no section $sectionId")

    /**
     * Adds the member's answers to a lesson section, or replaces the ones saved before; the
     * section's "journal_entry" then holds them too.
     */
    private fun saveJournalEntry(memberId: String, data: JsonObject): JsonObject {
        val lesson = one("lessons", data.str("lesson_id"))
        val section = section(lesson, data.str("section_id"))
        val entry = table("journal_entries").map { it.asJsonObject }.firstOrNull {
            it.str("member_id") == memberId && it.str("lesson_id") == lesson.str("id") &&
                it.str("section_id") == section.str("id")
        } ?: JsonObject().also {
            it.addProperty("id", newId("journal"))
            it.addProperty("member_id", memberId)
            it.addProperty("course_id", lesson.str("course_id"))
            it.addProperty("lesson_id", lesson.str("id"))
            it.addProperty("section_id", section.str("id"))
            table("journal_entries").add(it)
        }
        entry.addProperty("title", lesson.str("title"))
        entry.addProperty("date", LocalDate.now().toString())
        val answers = JsonObject().apply { addProperty("id", entry.str("id")) }
        for (i in 1..5) {
            entry.addProperty("question_$i", section.str("question_$i"))
            entry.addProperty("answer_$i", data.str("answer_$i"))
            answers.addProperty("answer_$i", data.str("answer_$i"))
        }
        section.add("journal_entry", answers)
        return entry
    }

    private fun deleteJournalEntry(entry: JsonObject): JsonObject {
        table("journal_entries").remove(entry)
        find("lessons", entry.str("lesson_id"))?.let { lesson ->
            val section = section(lesson, entry.str("section_id"))
            if (section.getAsJsonObject("journal_entry")?.str("id") == entry.str("id")) section.remove("journal_entry")
        }
        return idOf(entry)
    }

    // The member

    private fun resetPassword(data: JsonObject): JsonObject {
        val email = memberByEmail(data.str("email")).str("email")
        val record = JsonObject().apply {
            addProperty("email", email)
            addProperty("date", LocalDate.now().toString())
        }
        table("password_resets").add(record)
        return record
    }

    private fun updateMember(member: JsonObject, data: JsonObject): JsonObject {
        copy(data, member, "name", "password")
        return idOf(member)
    }

    // Tracking codes: 1-6 a book or card, 9 an offer, 7 a course, 8 a content tag

    private fun trackItemOf(number: String): JsonObject {
        val value = number.toLongOrNull() ?: throw HttpError(404, "no item $number")
        return table("track_items").map { it.asJsonObject }.firstOrNull {
            it.get("start_number").asLong <= value && value <= it.get("end_number").asLong
        } ?: throw HttpError(404, "no item $number")
    }

    /**
     * The item whose number range holds the number, with the tracks of that number.
     */
    private fun trackItem(number: String): JsonObject {
        val item = trackItemOf(number).deepCopy()
        val tracks = JsonArray()
        table("tracks").map { it.asJsonObject }.filter { it.str("item_number") == number }.forEach { tracks.add(it) }
        item.add("tracks", tracks)
        return item
    }

    private fun addTrack(request: Request): JsonObject {
        val item = trackItemOf(request.data.str("item_number"))
        val track = request.data.deepCopy()
        track.addProperty("id", newId("track"))
        if (track.str("item_id").isEmpty()) track.addProperty("item_id", item.str("id"))
        if (track.str("item_type").isEmpty()) track.addProperty("item_type", item.str("type"))
        if (track.str("date_added").isEmpty()) track.addProperty("date_added", LocalDate.now().toString())
        if (track.str("member_email").isEmpty())
            track.addProperty("member_email", find("members", request.memberId)?.str("email") ?: "")
        table("tracks").add(track)
        return idOf(track)
    }

    /**
     * Enrols the member in the course whose "unlock_code" is the number.
     */
    private fun unlockCourse(member: JsonObject, number: String): JsonObject {
        val course = byCode("courses", "unlock_code", number)
        redeem(member, "courses", course, "id", "title")
        course.addProperty("is_enrolled", true)
        return course
    }

    private fun unlockTag(member: JsonObject, number: String): JsonObject {
        val tag = byCode("tags", "code", number)
        redeem(member, "tags", tag, "id", "name", "code", "category")
        return tag
    }

    private fun redeem(member: JsonObject, kind: String, record: JsonObject, vararg fields: String) {
        val owned = member.getAsJsonArray(kind) ?: JsonArray().also { member.add(kind, it) }
        if (owned.any { it.asJsonObject.str("id") == record.str("id") })
            throw HttpError(409, "already redeemed: ${record.str("id")}")
        owned.add(JsonObject().also { copy(record, it, *fields) })
    }

    companion object {
        const val DATA_FILE = "stubs/server/data.json"

        private val LISTS = setOf("contents", "course_categories", "courses", "lessons", "directories",
            "topics", "events", "virtual_events", "summits", "profiles", "launched_apps", "track_info")

        private val ALIASES = mapOf("content_type" to "type", "intent_id" to "id")
    }
}

/**
 * Starts the stand-in on its own: args = [port (default 8080, 0 = a free one), data file].
 */
fun main(args: Array<String>) {
    val dataFile = File(args.getOrElse(1) { StubServer.DATA_FILE })
    val port = StubServer(args.getOrElse(0) { "8080" }.toInt(), dataFile).start()
    println("Stub server listening on http://localhost:$port/ (data: ${dataFile.path})")
}

// Stand-in for the signage server (CMS): a MockWebServer on 127.0.0.1 that answers every call of
// the app's SignageService under /api/, serves media files and YouTube stand-in streams from a
// folder, and pushes tasks over the device socket (/ws). Used by the start (Start.kt) and by tests.
//
// The folder holds what the server serves:
//   dashboard.json               GET /api/v2/device/dashboard
//   initplaylist/ID.json         GET /api/device/media/initplaylist/ID (else the venue ID's playlist)
//   playlists/ID.json            GET /api/device/playlists/ID
//   mediaplans/ID.json           GET /api/device/mediaplans/ID
//   play_version.txt             GET /api/device/google_play_version (default 2000)
//   media/NAME                   GET /media/NAME
//   youtube/NAME                 GET /youtube/VIDEO_ID/NAME
// and gets what the app sends: received/logs.jsonl (log lines) and received/*.zip (log uploads).
// In the JSON it serves, {{base}} becomes webUrl, and an object whose download_url lies under
// {{base}}media/ and has no digest gets the file's md5 as digest and its size as filesize.
// Like the real CMS, it answers 401 to a device call (all under /api/device/ but registrations and
// initplaylist, which carry no token) whose token it does not know, and to such a socket.
package com.selrivia.cms

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class CmsStandIn(val folder: File, val receivedFolder: File = File(folder, "received")) {

    /** One request the server got; path has no query, body is the text of the body. */
    data class CmsRequest(
        val method: String,
        val path: String,
        val query: String?,
        val headers: okhttp3.Headers,
        val body: String,
    )

    private val server = MockWebServer()
    private val lock = Any()
    private val requests = ArrayList<CmsRequest>()
    private val secretKeys = HashSet<String>()
    private val tokens = HashSet<String>()
    private val sockets = ArrayList<WebSocket>()
    private val nextDeviceId = AtomicLong(1)
    private val nextTaskId = AtomicLong(1001)
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

    /** The last state the app posted to device/current_state, as JSON text. */
    @Volatile var lastState: String? = null
        private set

    /** Every request so far, oldest first. */
    val received: List<CmsRequest> get() = synchronized(lock) { requests.toList() }

    /** The requests with this method and path, e.g. received("POST", "/api/oauth/token"). */
    fun received(method: String, path: String): List<CmsRequest> =
        received.filter { it.method == method && it.path == path }

    val port: Int
    val webUrl: String
    val apiUrl: String
    val wsUrl: String
    val youtubeBase: String

    init {
        quietLogger.level = Level.WARNING
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        port = server.port
        webUrl = "http://127.0.0.1:$port/"
        apiUrl = "${webUrl}api/"
        wsUrl = "ws://127.0.0.1:$port/ws"
        youtubeBase = "${webUrl}youtube/"
    }

    /** Lets a device that registered with an earlier run in: its secret key and token are known. */
    fun knowDevice(secretKey: String?, accessToken: String?) = synchronized(lock) {
        if (!secretKey.isNullOrBlank()) secretKeys.add(secretKey)
        if (!accessToken.isNullOrBlank()) tokens.add(accessToken)
    }

    /** Forgets every secret key and token: the next socket or device call with them is answered 401. */
    fun rejectAll() = synchronized(lock) {
        secretKeys.clear()
        tokens.clear()
        println("cms: all devices rejected")
    }

    /** Sends [task] with a new id to every open socket; returns the id. */
    fun pushTask(name: String, argumentsJson: String = "{}"): Long {
        val id = nextTaskId.getAndIncrement()
        val task = JsonObject().apply {
            addProperty("id", id)
            addProperty("type", "task")
            add("attributes", JsonObject().apply {
                addProperty("name", name)
                add("arguments", JsonParser.parseString(argumentsJson.ifBlank { "{}" }))
            })
        }
        val text = JsonArray().apply { add(task) }.toString()
        val open = synchronized(lock) { sockets.toList() }
        open.forEach { it.send(text) }
        println("cms: task pushed to ${open.size} socket(s): $text")
        return id
    }

    fun close() {
        synchronized(lock) { sockets.toList() }.forEach { it.close(1001, "server going away") }
        server.shutdown()
    }

    // region answers

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl
        val path = url?.encodedPath ?: request.path ?: "/"
        val method = request.method ?: "GET"
        val contentType = request.getHeader("Content-Type") ?: ""
        val bodyBytes = request.body.readByteArray()
        val isJson = contentType.startsWith("application/json")
        val bodyText = if (isJson || bodyBytes.isEmpty()) String(bodyBytes) else ""
        val hit = CmsRequest(method, path, url?.encodedQuery, request.headers, bodyText)
        synchronized(lock) { requests.add(hit) }
        val shown = when {
            bodyBytes.isEmpty() -> ""
            isJson && bodyBytes.size <= 600 -> " $bodyText"
            else -> " ($contentType, ${bodyBytes.size} bytes)"
        }
        val query = url?.encodedQuery?.let { "?$it" } ?: ""
        println("cms: $method $path$query$shown")

        return try {
            route(method, path, hit, bodyBytes, contentType)
        } catch (e: Exception) {
            println("cms: error answering $method $path: $e")
            MockResponse().setResponseCode(500)
        }
    }

    private fun route(method: String, path: String, hit: CmsRequest, body: ByteArray, contentType: String): MockResponse {
        val parts = path.trim('/').split('/')
        if (path.startsWith("/api/")) {
            val api = path.removePrefix("/api/")
            val apiParts = api.split('/')
            // Every device call that the app makes with its token needs a known one.
            val withToken = api.startsWith("device/") && api != "device/registrations" &&
                !api.startsWith("device/media/initplaylist/")
            if (withToken && !authorized(hit)) return unauthorized()
            return when {
                method == "POST" && api == "device/registrations" -> register(hit.body)
                method == "POST" && api == "oauth/token" -> authorize(hit.body)
                method == "GET" && api == "device/current_state" -> json("{}")
                method == "POST" && api == "device/current_state" -> {
                    lastState = hit.body
                    status()
                }
                method == "GET" && api == "v2/device/dashboard" -> jsonFile(File(folder, "dashboard.json"))
                method == "GET" && api.startsWith("device/media/initplaylist/") -> initPlaylist(apiParts.last())
                method == "GET" && api.startsWith("device/playlists/") -> jsonFile(File(folder, "playlists/${apiParts.last()}.json"))
                method == "GET" && api.startsWith("device/mediaplans/") -> jsonFile(File(folder, "mediaplans/${apiParts.last()}.json"))
                method == "POST" && apiParts.size == 4 && apiParts[0] == "device" && apiParts[1] == "tasks" &&
                    apiParts[3] in setOf("receive", "complete", "fail") -> status()
                method == "POST" && api == "device/logs" -> receiveLogs(body, contentType)
                method == "GET" && api == "device/google_play_version" -> {
                    val version = File(folder, "play_version.txt").takeIf { it.isFile }?.readText()?.trim()
                        ?.ifEmpty { null } ?: "2000"
                    json(JsonObject().apply { addProperty("version", version) }.toString())
                }
                else -> notFound()
            }
        }
        return when {
            path == "/ws" && method == "GET" -> socket(hit)
            parts.size == 2 && parts[0] == "media" -> fileResponse(File(folder, "media/${parts[1]}"), method)
            parts.size == 3 && parts[0] == "youtube" -> fileResponse(File(folder, "youtube/${parts[2]}"), method)
            else -> notFound()
        }
    }

    private fun register(body: String): MockResponse {
        val uuid = runCatching { JsonParser.parseString(body).asJsonObject.get("uuid")?.asString }.getOrNull()
        val secret = UUID.randomUUID().toString().replace("-", "")
        synchronized(lock) { secretKeys.add(secret) }
        val reg = JsonObject().apply {
            addProperty("id", nextDeviceId.getAndIncrement())
            addProperty("identifier", randomText("abcdefghjkmnpqrstuvwxyz23456789", 6))
            addProperty("code", randomText("0123456789", 6))
            addProperty("uuid", uuid ?: "")
            addProperty("secret_key", secret)
        }
        return json(reg.toString())
    }

    private fun authorize(body: String): MockResponse {
        val secret = runCatching { JsonParser.parseString(body).asJsonObject.get("secret_key")?.asString }.getOrNull()
        val token = synchronized(lock) {
            if (secret == null || secret !in secretKeys) return unauthorized()
            UUID.randomUUID().toString().replace("-", "").also { tokens.add(it) }
        }
        val auth = JsonObject().apply {
            addProperty("access_token", token)
            addProperty("token_type", "Bearer")
            addProperty("scope", "public")
            addProperty("created_at", System.currentTimeMillis() / 1000)
        }
        return json(auth.toString())
    }

    private fun authorized(hit: CmsRequest): Boolean {
        val token = hit.headers["Authorization"]?.removePrefix("Bearer")?.trim() ?: return false
        return synchronized(lock) { token in tokens }
    }

    private fun initPlaylist(id: String): MockResponse {
        val own = File(folder, "initplaylist/$id.json")
        if (own.isFile) return jsonFile(own)
        val dashboard = File(folder, "dashboard.json").takeIf { it.isFile } ?: return notFound()
        val venues = prepare(dashboard.readText()).asJsonObject.getAsJsonArray("venues") ?: return notFound()
        val venue = venues.map { it.asJsonObject }.firstOrNull { it.get("id")?.asString == id } ?: return notFound()
        return json(JsonObject().apply { add("playlist", venue.get("playlist")) }.toString())
    }

    private fun receiveLogs(body: ByteArray, contentType: String): MockResponse {
        receivedFolder.mkdirs()
        if (contentType.startsWith("multipart/")) {
            val boundary = contentType.substringAfter("boundary=", "").trim('"')
            MultipartReader(Buffer().write(body), boundary).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"] ?: ""
                    val name = Regex("filename=\"?([^\";]+)\"?").find(disposition)?.groupValues?.get(1)
                        ?.substringAfterLast('/')?.ifBlank { null } ?: "logs-${System.currentTimeMillis()}.zip"
                    val file = File(receivedFolder, name)
                    file.writeBytes(part.body.readByteArray())
                    println("cms: log archive saved: $file")
                }
            }
        } else {
            val logs = JsonParser.parseString(String(body)).asJsonObject.getAsJsonArray("logs")
            File(receivedFolder, "logs.jsonl").appendText(logs?.joinToString("") { "$it\n" } ?: "")
        }
        return status()
    }

    private fun socket(hit: CmsRequest): MockResponse {
        if (!authorized(hit)) return unauthorized()
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(lock) { sockets.add(webSocket) }
                println("cms: socket open (${hit.query})")
            }

            override fun onMessage(webSocket: WebSocket, text: String) = println("cms: socket message: $text")

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
                drop(webSocket, "closing $code")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket, "closed $code")

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket, "failed: $t")
        })
    }

    private fun drop(webSocket: WebSocket, why: String) {
        val had = synchronized(lock) { sockets.remove(webSocket) }
        if (had) println("cms: socket $why")
    }

    // endregion

    // region helpers

    /** Replaces {{base}} and fills missing digests and sizes of local media. */
    private fun prepare(text: String): JsonElement {
        val element = JsonParser.parseString(text.replace("{{base}}", webUrl))
        fillDigests(element)
        return element
    }

    private fun fillDigests(element: JsonElement) {
        when {
            element.isJsonArray -> element.asJsonArray.forEach { fillDigests(it) }
            element.isJsonObject -> {
                val obj = element.asJsonObject
                val url = obj.get("download_url")?.takeIf { it.isJsonPrimitive }?.asString
                val digest = obj.get("digest")?.takeIf { it.isJsonPrimitive }?.asString
                val mediaBase = "${webUrl}media/"
                if (url != null && url.startsWith(mediaBase) && digest.isNullOrEmpty()) {
                    val file = File(folder, "media/" + url.removePrefix(mediaBase).substringBefore('?'))
                    if (file.isFile) {
                        obj.addProperty("digest", md5(file))
                        obj.addProperty("filesize", file.length())
                    }
                }
                obj.entrySet().forEach { fillDigests(it.value) }
            }
        }
    }

    private fun jsonFile(file: File): MockResponse =
        if (file.isFile) json(gson.toJson(prepare(file.readText()))) else notFound()

    private fun fileResponse(file: File, method: String): MockResponse {
        if (!file.isFile) return notFound()
        val type = contentTypes[file.extension.lowercase()] ?: "application/octet-stream"
        val response = MockResponse().setHeader("Content-Type", type)
        return if (method == "HEAD") response.setHeader("Content-Length", file.length())
        else response.setBody(Buffer().write(file.readBytes()))
    }

    private fun json(text: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(text)
    private fun status() = json("""{"status":1}""")
    private fun unauthorized() = json("""{"error":"unauthorized"}""").setResponseCode(401)
    private fun notFound() = json("""{"error":"not found"}""").setResponseCode(404)

    private fun randomText(chars: String, length: Int) =
        (1..length).map { chars[random.nextInt(chars.length)] }.joinToString("")

    // endregion

    companion object {
        private val random = java.security.SecureRandom()

        /** Kept here so MockWebServer's per-request INFO logging stays quiet. */
        private val quietLogger: Logger = Logger.getLogger(MockWebServer::class.java.name)

        private val contentTypes = mapOf(
            "mp4" to "video/mp4", "m4a" to "audio/mp4", "m3u8" to "application/vnd.apple.mpegurl",
            "ts" to "video/mp2t", "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
            "gif" to "image/gif", "webp" to "image/webp", "json" to "application/json", "html" to "text/html",
        )

        fun md5(file: File): String {
            val digest = MessageDigest.getInstance("MD5")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}

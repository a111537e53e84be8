// Stand-in for Home Assistant, for the tests and stubs/run.sh; Home Assistant itself is not rebuilt.
// It serves the REST calls that HomeAssistantClient makes (states and services) and the WebSocket
// API's label and entity registries, from stubs/home-assistant.json, keeping states in memory.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class HomeAssistantStub(dataFile: File = File("stubs/home-assistant.json")) : Dispatcher() {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    val token: String = data["token"].asString
    private val entities = data.getAsJsonArray("entities").map { it.asJsonObject }
    val server = MockWebServer().also { it.dispatcher = this }
    /** Its base URL once started, as HA_URL takes it. */
    val url: String get() = server.url("/").toString().trimEnd('/')

    /**
     * Only entity_id, state and attributes are kept, while Home Assistant's state objects also
     * carry last_changed, last_updated and context.
     */
    private fun state(e: JsonObject) = JsonObject().apply {
        add("entity_id", e["entity_id"]); add("state", e["state"]); add("attributes", e["attributes"])
    }

    private fun reply(code: Int, body: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body)

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path ?: ""
        if (path == "/api/websocket") return MockResponse().withWebSocketUpgrade(socket)
        val body = request.body.readUtf8()
        val response = when {
            request.getHeader("Authorization") != "Bearer $token" -> reply(401, """{"message": "401: Unauthorized"}""")
            path == "/api/states" -> reply(200, JsonArray().apply { entities.forEach { add(state(it)) } }.toString())
            path.startsWith("/api/states/") ->
                entities.find { it["entity_id"].asString == path.removePrefix("/api/states/") }
                    ?.let { reply(200, state(it).toString()) } ?: reply(404, """{"message": "Entity not found."}""")
            // The domain in the path is ignored and only the service name counts, so turn_on sets
            // "on" for any entity. Any service outside these five gives 400 here, unlike Home
            // Assistant, which runs every registered service.
            path.startsWith("/api/services/") && request.method == "POST" ->
                callService(path.substringAfterLast("/"), JsonParser.parseString(body).asJsonObject)
            else -> reply(404, """{"message": "Not found"}""")
        }
        println("[HA-STUB] ${"${request.method} $path $body".trim()} → ${response.status.substringAfter(" ")}")
        return response
    }

    private fun callService(service: String, body: JsonObject): MockResponse {
        if (service !in listOf("turn_on", "turn_off", "toggle", "set_temperature", "set_cover_position")) {
            return reply(400, """{"message": "Service not found."}""")
        }
        val changed = JsonArray()
        for (e in entities.filter { it["entity_id"].asString == body["entity_id"]?.asString }) {
            val attributes = e.getAsJsonObject("attributes")
            when (service) {
                "turn_on" -> { e.addProperty("state", "on"); body["brightness"]?.let { attributes.add("brightness", it) } }
                "turn_off" -> e.addProperty("state", "off")
                "toggle" -> e.addProperty("state", if (e["state"].asString == "on") "off" else "on")
                "set_temperature" -> attributes.add("temperature", body["temperature"])
                "set_cover_position" -> attributes.add("current_position", body["position"])
            }
            changed.add(state(e))
        }
        return reply(200, changed.toString())
    }

    private val socket = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send("""{"type": "auth_required"}""")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JsonParser.parseString(text).asJsonObject
            val type = msg["type"]?.asString
            println("[HA-STUB] WebSocket $type")
            if (type == "auth") {
                val ok = msg["access_token"]?.asString == token
                webSocket.send("""{"type": "${if (ok) "auth_ok" else "auth_invalid"}"}""")
                return
            }
            // Commands are answered even when auth has not succeeded. An unknown command gets
            // success false with no error object, whereas Home Assistant sends one with a code.
            val result = when (type) {
                "config/label_registry/list" -> data.getAsJsonArray("labels")
                "config/entity_registry/list" -> JsonArray().apply {
                    // Entries carry only entity_id and labels out of Home Assistant's registry
                    // fields.
                    entities.forEach { e -> add(JsonObject().apply { add("entity_id", e["entity_id"]); add("labels", e["labels"]) }) }
                }
                else -> null
            }
            webSocket.send(JsonObject().apply {
                add("id", msg["id"]); addProperty("type", "result"); addProperty("success", result != null)
                if (result != null) add("result", result)
            }.toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }
    }
}

/** Serves on 127.0.0.1 at the port given (default 8123) until it is stopped. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8123
    HomeAssistantStub().server.start(InetAddress.getByName("127.0.0.1"), port)
    println("[HA-STUB] Home Assistant stand-in on http://127.0.0.1:$port")
    Thread.currentThread().join()
}

/*
 * Talks to a Home Assistant server: bearer-token REST calls read states and call services, and a
 * WebSocket session resolves which entities carry a given label. getEntitiesByLabel opens a
 * socket, authenticates, lists labels, lists the entity registry, and then calls getAllEntities to
 * fetch full state objects for the matching ids. The calling thread blocks on a latch until the
 * listener finishes or ten seconds pass. The REST methods return an empty array or a small JSON
 * error string on an unsuccessful HTTP status instead of throwing. One OkHttpClient and one Gson
 * instance are shared by every call.
 */
package org.example

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * HTTP клиент для работы с Home Assistant REST API
 */
class HomeAssistantClient(
    private val baseUrl: String,
    private val accessToken: String
) {
    /**
     * Shared by the REST calls and by the WebSocket opened in getEntitiesByLabel.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    /**
     * Media type for the service-call POST body.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * Счётчик id для WebSocket команд
     */
    private val messageId = AtomicInteger(1)
    
    /**
     * Получить все сущности
     */
    fun getAllEntities(): JsonArray {
        val request = Request.Builder()
            .url("$baseUrl/api/states")
            .header("Authorization", "Bearer $accessToken")
            .build()

        // `use` closes the response on every path. Network errors from execute() propagate to the
        // caller, but a non-2xx status yields an empty array.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return JsonArray()

            // A missing body is treated as an empty list.
            val bodyStr = response.body?.string() ?: "[]"
            // A body that is not a JSON array makes Gson throw.
            return gson.fromJson(bodyStr, JsonArray::class.java)
        }
    }

    /**
     * Получить сущности по лейблу через WebSocket API
     */
    fun getEntitiesByLabel(labelName: String): JsonArray {
        if (LOG_ENABLED) println("[HA] Fetching entities with label via WebSocket: $labelName")

        val wsUrl = baseUrl.replace("http://", "ws://").replace("https://", "wss://")
        // Whichever terminal event comes first releases the waiting caller. Later countDown calls
        // on a zero latch do nothing.
        val latch = CountDownLatch(1)
        // The listener runs on an OkHttp thread while the caller reads the value, so the result is
        // held in an AtomicReference.
        val entitiesResult = AtomicReference<JsonArray>(JsonArray())

        // The upgrade request carries no Authorization header. Authentication happens in-band in
        // onOpen.
        val wsRequest = Request.Builder()
            .url("$wsUrl/api/websocket")
            .build()

        val listener = object : WebSocketListener() {
            // Acts as the protocol step. While it is null, the next "result" is read as the label
            // list; once it is set, the next "result" is read as the entity registry. Replies are
            // not matched by id.
            var labelIdFound: String? = null

            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (LOG_ENABLED) println("[HA WS] Connected, authenticating...")

                // Шаг 1: Аутентификация
                val authMsg = JsonObject().apply {
                    addProperty("type", "auth")
                    addProperty("access_token", accessToken)
                }
                // The auth message is sent first. The server's answer is handled as "auth_ok" or
                // "auth_invalid" below.
                webSocket.send(gson.toJson(authMsg))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val msg = gson.fromJson(text, JsonObject::class.java)
                    // Messages with any other type, or with no type, are ignored.
                    when (msg.get("type")?.asString) {
                        "auth_ok" -> {
                            if (LOG_ENABLED) println("[HA WS] Authenticated, requesting labels...")
                            // Шаг 2: Получить список лейблов
                            val labelRequest = JsonObject().apply {
                                // Ids come from the counter shared across calls, so they keep
                                // increasing for the lifetime of this client.
                                addProperty("id", messageId.getAndIncrement())
                                addProperty("type", "config/label_registry/list")
                            }
                            webSocket.send(gson.toJson(labelRequest))
                        }
                        "result" -> {
                            // A reply without a "success" field counts as a failure.
                            val success = msg.get("success")?.asBoolean ?: false
                            if (!success) {
                                if (LOG_ENABLED) println("[HA WS] Request failed")
                                webSocket.close(1000, "Error")
                                latch.countDown()
                                return
                            }

                            // Null when "result" is absent; the `?.forEach` calls below then skip
                            // the loop.
                            val result = msg.getAsJsonArray("result")
                            
                            if (labelIdFound == null) {
                                // Шаг 3: Найти label_id по имени
                                result?.forEach { labelElement ->
                                    val label = labelElement.asJsonObject
                                    val name = label.get("name")?.asString
                                    val lid = label.get("label_id")?.asString
                                    // The match is case-insensitive, and the last match wins. With
                                    // labels "Kitchen" and "kitchen", a search for "KITCHEN" keeps
                                    // the second one's id. A match with no label_id leaves the
                                    // field null.
                                    if (name?.equals(labelName, ignoreCase = true) == true) {
                                        labelIdFound = lid
                                        if (LOG_ENABLED) println("[HA WS] Found label ID: $lid")
                                    }
                                }

                                // If no label matched, the session ends and the caller gets the
                                // initial empty array.
                                if (labelIdFound != null) {
                                    // Шаг 4: Получить сущности с этим лейблом
                                    val entityRequest = JsonObject().apply {
                                        addProperty("id", messageId.getAndIncrement())
                                        addProperty("type", "config/entity_registry/list")
                                    }
                                    webSocket.send(gson.toJson(entityRequest))
                                } else {
                                    if (LOG_ENABLED) println("[HA WS] Label '$labelName' not found")
                                    webSocket.close(1000, "Done")
                                    latch.countDown()
                                }
                            } else {
                                // Шаг 5: Получить сущности из реестра
                                val entityIds = mutableListOf<String>()
                                
                                result?.forEach { entityElement ->
                                    val entity = entityElement.asJsonObject
                                    val entityId = entity.get("entity_id")?.asString
                                    val labels = entity.getAsJsonArray("labels")
                                    
                                    if (labels != null && entityId != null) {
                                        // A non-string element makes asString throw. The outer
                                        // catch then ends the session with an empty result.
                                        labels.forEach { labelElement ->
                                            if (labelElement.asString == labelIdFound) {
                                                entityIds.add(entityId)
                                                if (LOG_ENABLED) println("[HA WS] Found entity: $entityId")
                                            }
                                        }
                                    }
                                }

                                // Для получения полных данных сущностей используем REST API
                                val fullEntities = JsonArray()
                                // This is a blocking HTTP call made on the WebSocket listener
                                // thread. Any exception it throws is caught below and the result
                                // stays empty.
                                val allStates = getAllEntities()
                                allStates.forEach { stateElement ->
                                    val state = stateElement.asJsonObject
                                    val eid = state.get("entity_id")?.asString
                                    // The output follows the order of /api/states. Each state is
                                    // added at most once, even if an id was collected twice.
                                    if (eid in entityIds) {
                                        fullEntities.add(state)
                                    }
                                }
                                
                                // The result is stored before countDown, so the released caller
                                // sees it.
                                entitiesResult.set(fullEntities)
                                webSocket.close(1000, "Done")
                                latch.countDown()
                            }
                        }
                        "auth_invalid" -> {
                            if (LOG_ENABLED) println("[HA WS] Authentication failed!")
                            webSocket.close(1000, "Auth failed")
                            latch.countDown()
                        }
                    }
                } catch (e: Exception) {
                    if (LOG_ENABLED) println("[HA WS] Error parsing message: ${e.message}")
                    e.printStackTrace()
                    // Any error thrown while handling a reply, including one from the nested REST
                    // call, closes the socket and releases the caller.
                    webSocket.close(1000, "Error")
                    latch.countDown()
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (LOG_ENABLED) println("[HA WS] Connection failed: ${t.message}")
                // A failed connection or handshake releases the caller with whatever result is
                // stored.
                latch.countDown()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (LOG_ENABLED) println("[HA WS] Closed: $reason")
                latch.countDown()
            }
        }

        try {
            // This returns at once. Connecting and every listener callback run asynchronously
            // while this thread waits on the latch.
            val webSocket = client.newWebSocket(wsRequest, listener)
            
            // Ждём завершения или таймаут 10 секунд
            if (!latch.await(10, TimeUnit.SECONDS)) {
                if (LOG_ENABLED) println("[HA WS] Timeout waiting for response")
                // After a timeout the socket is closed and whatever result is currently stored is
                // returned.
                webSocket.close(1000, "Timeout")
            }
            
            // The result starts as an empty array and the listener only ever stores a non-null one;
            // on timeout, auth failure, a failed request, an error in a reply or a missing label
            // the caller gets that empty array.
            return entitiesResult.get()
        } catch (e: Exception) {
            // Reached when creating the socket throws, for example on a malformed URL.
            if (LOG_ENABLED) println("[HA WS] Error: ${e.message}")
            e.printStackTrace()
            return JsonArray()
        }
    }

    /**
     * Вызвать сервис
     */
    fun callService(
        domain: String,
        service: String,
        entityId: String? = null,
        data: Map<String, Any?>? = null
    ): String {
        // Only String, Number and Boolean values are copied. Nulls, lists and maps are dropped:
        // mapOf("brightness" to 128, "rgb" to listOf(1,2,3)) yields {"entity_id": ...,
        // "brightness": 128}. A data key "entity_id" replaces the entityId argument.
        val jsonData = JsonObject().apply {
            if (entityId != null) {
                addProperty("entity_id", entityId)
            }
            data?.forEach { (key, value) ->
                when (value) {
                    is String -> addProperty(key, value)
                    is Number -> addProperty(key, value)
                    is Boolean -> addProperty(key, value)
                    else -> {}
                }
            }
        }

        val body = gson.toJson(jsonData).toRequestBody(JSON)
        // domain and service are inserted into the path without escaping.
        val request = Request.Builder()
            .url("$baseUrl/api/services/$domain/$service")
            .header("Authorization", "Bearer $accessToken")
            .post(body)
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A non-2xx status comes back as a JSON string with the code and reason phrase
                // rather than as an exception.
                return gson.toJson(JsonObject().apply {
                    addProperty("error", "HTTP ${response.code}")
                    addProperty("message", response.message)
                })
            }
            // An absent body is reported as a synthetic success object.
            return response.body?.string() ?: "{\"success\": true}"
        }
    }

    /**
     * Получить состояние конкретной сущности
     */
    fun getState(entityId: String): String {
        // The entity id is inserted into the path without escaping.
        val request = Request.Builder()
            .url("$baseUrl/api/states/$entityId")
            .header("Authorization", "Bearer $accessToken")
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Unlike callService, this error object carries only the status code.
                return gson.toJson(JsonObject().apply {
                    addProperty("error", "HTTP ${response.code}")
                })
            }
            // An absent body is turned into an error object rather than null.
            return response.body?.string() ?: "{\"error\": \"empty response\"}"
        }
    }
}

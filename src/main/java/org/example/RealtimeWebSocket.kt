/*
 * Runs a voice session with the OpenAI Realtime API over a Java-WebSocket client, with Home
 * Assistant control exposed as model tools. onOpen sends the session config. sendAudio and
 * commitAudio push microphone audio up, and onMessage routes each incoming event by substring
 * match. Audio deltas are resampled to 16 kHz, volume-scaled, gathered in audioAccumBuf and
 * offered to the shared audioOutQueue. Tool calls go through handleFunctionCall, which sends the
 * result and then asks for a new response. The socket callbacks write shared top-level state:
 * currentState, the speech timestamps, openAiProcessing and openAiWsRef.
 */
package org.example

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.util.Base64
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * The model is passed as a query parameter, and every handshake carries the bearer key and the
 * realtime beta header that the endpoint requires.
 */
class RealtimeWebSocket : WebSocketClient(
    URI("$OPENAI_URL?model=$MODEL"),
    mapOf(
        "Authorization" to "Bearer $OPEN_AI_KEY",
        "OpenAI-Beta" to "realtime=v1"
    )
) {
    /**
     * Used only to serialize the function-output message in handleFunctionCall.
     */
    private val gson = Gson()

    // Аккумулятор выходного аудио: в очередь уходят блоки не меньше AUDIO_ACCUMULATE_BYTES, остаток — по response.audio.done
    private val audioAccumBuf = ByteArrayOutputStream()
    /**
     * Threshold in bytes of processed 16 kHz PCM, not of the raw 24 kHz deltas.
     */
    private val AUDIO_ACCUMULATE_BYTES = 8192

    init {
        this.connectionLostTimeout = 30 // 30 секунд до разрыва по неактивности
    }

    // ── Подключение ──
    override fun onOpen(handshake: ServerHandshake?) {
        if(LOG_ENABLED) println("[WS] Connected")

        // devicesContext is pasted inside a JSON string literal, so quotes and control characters
        // must be escaped or the session.update would be invalid JSON. Backslashes are replaced
        // first, because doing them later would double the backslashes the other replacements add.
        // For example, Lamp "A" becomes Lamp \"A\".
        val escapedContext = devicesContext
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\t", "\\t")

        // Declares pcm16 both ways and server-side VAD. It also defines the three tools whose
        // names and argument keys handleFunctionCall matches exactly, so renaming one here means
        // changing it there too.
        val sessionConfig = """
        {
          "type": "session.update",
          "session": {
            "instructions": "Ты голосовой ассистент умного дома на базе Home Assistant. Доступные устройства: $escapedContext. Используй точные ID устройств из списка. Отвечай кратко на русском языке. Не используй лишние фразы в конце реплики",
            "input_audio_format": "pcm16",
            "output_audio_format": "pcm16",
            "turn_detection": {
              "type": "server_vad",
              "threshold": 0.5,
              "silence_duration_ms": 800
            },
            "voice": "alloy",
            "tools": [
              {
                "type": "function",
                "name": "control_device",
                "description": "Универсальное управление устройством - включить, выключить, toggle",
                "parameters": {
                  "type": "object",
                  "properties": {
                    "entity_id": {
                      "type": "string",
                      "description": "ID устройства из списка доступных (например light.kitchen)"
                    },
                    "action": {
                      "type": "string",
                      "enum": ["turn_on", "turn_off", "toggle"],
                      "description": "Действие: turn_on, turn_off, toggle"
                    }
                  },
                  "required": ["entity_id", "action"]
                }
              },
              {
                "type": "function",
                "name": "get_state",
                "description": "Получить текущее состояние устройства или сенсора",
                "parameters": {
                  "type": "object",
                  "properties": {
                    "entity_id": {
                      "type": "string",
                      "description": "ID устройства или сенсора"
                    }
                  },
                  "required": ["entity_id"]
                }
              },
              {
                "type": "function",
                "name": "set_value",
                "description": "Установить значение (температура, яркость, позиция)",
                "parameters": {
                  "type": "object",
                  "properties": {
                    "entity_id": {
                      "type": "string",
                      "description": "ID устройства"
                    },
                    "attribute": {
                      "type": "string",
                      "description": "Атрибут: temperature, brightness, position"
                    },
                    "value": {
                      "type": "number",
                      "description": "Новое значение"
                    }
                  },
                  "required": ["entity_id", "attribute", "value"]
                }
              }
            ],
            "tool_choice": "auto"
          }
        }
        """

        if(LOG_ENABLED) println("[WS] Sending session config...")
        // Sent as soon as the handshake completes, so the session is configured before any audio
        // from sendAudio can matter.
        send(sessionConfig)
    }

    // ── Входящий текст ──
    override fun onMessage(message: String?) {
        // Null frames are ignored. Any exception below, such as invalid Base64 or malformed JSON,
        // is caught and logged, and the socket stays open.
        if (message == null) return
        try {
            // Отладка: log raw message (только первые 200 символов для не-audio событий)
            if (!message.contains("response.audio.delta")) {
                if(LOG_ENABLED) println("[WS] ← RAW: ${message.take(200)}")
            }

            // The if/else chain is ordered and the first matching branch wins. The generic "error"
            // check therefore fires only for messages that match none of the event types above it.
            if (message.contains("\"response.audio.delta\"")) {
                val base64 = extractDelta(message)
                if (base64.isNotEmpty()) {
                    val pcm24k = Base64.getDecoder().decode(base64)
                    // Only the first non-empty audio of a reply moves ACTIVE to SPEAKING. Later
                    // deltas find the state already changed, and any other state is left as it is.
                    if (pcm24k.isNotEmpty()) {
                        // Переключаем состояние при первом аудио
                        if (currentState == SystemState.ACTIVE) {
                            currentState = SystemState.SPEAKING
                            if(LOG_ENABLED) println("[STATE] → SPEAKING")
                        }

                        // Записываем время последней речи AI
                        lastAiSpeechTime = System.currentTimeMillis()

                        // This counter limits the per-chunk log to three lines per reply. It is
                        // reset to zero on response.audio.done.
                        val count = audioResponseChunks.incrementAndGet()
                        if (count <= 3) {
                            if(LOG_ENABLED) println("[WS] ← Audio chunk #$count: ${pcm24k.size} bytes (24kHz)")
                        }

                        // Ресемплинг 24kHz -> 16kHz
                        val pcm16k = resampler24to16.process(pcm24k)

                        if (count <= 3) {
                            if(LOG_ENABLED) println("    → Resampled to: ${pcm16k.size} bytes (16kHz)")
                        }

                        // Применить volume
                        val pcmWithVolume = applyVolume(pcm16k)

                        // Накопление чанков: записываем в буфер аккумулятора
                        audioAccumBuf.write(pcmWithVolume)

                        val bufSize = audioAccumBuf.size()
                        // Output is queued only in blocks of at least 8192 bytes. For example,
                        // three 3000-byte deltas leave 6000 bytes buffered, and the third pushes
                        // it to 9000, which is queued whole. Any remainder under 8192 waits in the
                        // buffer for the next delta, or is queued on response.audio.done.
                        if (bufSize >= AUDIO_ACCUMULATE_BYTES) {
                            val accumulated = audioAccumBuf.toByteArray()
                            audioAccumBuf.reset()

                            // If the queue rejects the block, those bytes are lost, because the
                            // buffer was already reset.
                            if (!audioOutQueue.offer(accumulated)) {
                                if(LOG_ENABLED) println("[WARN] Output queue full, dropping chunk")
                            }
                        }
                    }
                }
            }
            else if (message.contains("\"session.created\"")) { if(LOG_ENABLED) println("[WS] Session created") }
            else if (message.contains("\"session.updated\"")) { if(LOG_ENABLED) println("[WS] Session configured") }

            // События речи обновляют таймеры
            else if (message.contains("\"input_audio_buffer.speech_started\"")) {
                val now = System.currentTimeMillis()
                lastUserSpeechTime = now
                // Both timestamps take the same instant, so the AI-side timestamp never lags
                // behind fresh user speech.
                lastAiSpeechTime = now // Обновляем ТОЖЕ!
                // Stays true until response.audio.done or a failed response.done clears it.
                openAiProcessing = true // OpenAI берёт ход
                if(LOG_ENABLED) println("[WS] 🎤 Speech detected by OpenAI — timers reset, processing=true")
            }
            else if (message.contains("\"input_audio_buffer.speech_stopped\"")) {
                val now = System.currentTimeMillis()
                lastUserSpeechTime = now
                lastAiSpeechTime = now // Обновляем ТОЖЕ!
                if(LOG_ENABLED) println("[WS] 🛑 Speech ended, processing...")
            }
            else if (message.contains("\"response.created\"")) {
                lastAiSpeechTime = System.currentTimeMillis()
                if(LOG_ENABLED) println("[WS] 🤖 Generating response...")
            }
            else if (message.contains("\"response.function_call_arguments.done\"")) {
                lastAiSpeechTime = System.currentTimeMillis()
                if(LOG_ENABLED) println("[WS] 🔧 Function call detected")
                // Only the arguments-done event triggers a tool call, so arguments that arrive in
                // pieces earlier are not parsed here.
                handleFunctionCall(message)
            }
            else if (message.contains("\"response.audio.done\"")) {
                if(LOG_ENABLED) println("[WS] ✓ Audio response complete (received ${audioResponseChunks.get()} chunks from OpenAI)")
                audioResponseChunks.set(0)
                // The end of the answer is queued now rather than left for the next answer.
                if (audioAccumBuf.size() > 0) audioOutQueue.offer(audioAccumBuf.toByteArray())
                audioAccumBuf.reset()
                lastAudioChunk = null // Очищаем буфер
                openAiProcessing = false
                if (currentState == SystemState.SPEAKING) {
                    currentState = SystemState.ACTIVE
                    if(LOG_ENABLED) println("[STATE] → ACTIVE (response finished, playing audio...)")
                }
            }
            else if (message.contains("\"response.done\"")) {
                // Statuses other than failed and completed, such as cancelled, fall through with
                // no state change.
                if (message.contains("\"status\":\"failed\"")) {
                    if(LOG_ENABLED) println("[WS] ✗ Response failed!")
                    if(LOG_ENABLED) println(message) // Full error
                    openAiProcessing = false
                } else if (message.contains("\"status\":\"completed\"")) {
                    // OpenAI закончил — ждём пока аудио доиграет
                    // The countdown to ACTIVE starts from the completed response, not from the
                    // last audio chunk.
                    lastAiSpeechTime = System.currentTimeMillis() // отсчёт до ACTIVE пойдёт от этого момента
                }
            }
            else if (message.contains("\"error\"")) {
                if(LOG_ENABLED) println("[WS] ✗ ERROR: $message")
            }
        } catch (e: Exception) {
            if(LOG_ENABLED) println("[WS] Parse error: ${e.message}")
            e.printStackTrace()
        }
    }

    // ── Вызов функции от модели ──
    private fun handleFunctionCall(message: String) {
        try {
            val json = JsonParser.parseString(message).asJsonObject
            // A call without call_id or name is dropped with no output sent back, since the output
            // could not be tied to a call.
            val callId = json.get("call_id")?.asString ?: return
            val name = json.get("name")?.asString ?: return
            // A missing arguments field is treated as an empty object. Any required key that is
            // then absent throws, and its error goes back to the model as the function output.
            val arguments = json.get("arguments")?.asString ?: "{}"

            if(LOG_ENABLED) println("[FUNC] Calling: $name with $arguments")

            val argsJson = JsonParser.parseString(arguments).asJsonObject

            // Errors thrown inside a tool are turned into a JSON {"error": message} string built
            // with JsonObject, so the text is escaped properly. The model always gets an output
            // for the call_id.
            val result = try { when (name) {
                "control_device" -> {
                    val entityId = argsJson.get("entity_id").asString
                    val action = argsJson.get("action").asString
                    // The domain is the text before the first dot: "light.kitchen" gives "light".
                    // An id with no dot yields the whole id as the domain.
                    val domain = entityId.substringBefore(".")
                    haClient.callService(domain, action, entityId)
                }
                "set_value" -> {
                    val entityId = argsJson.get("entity_id").asString
                    val attribute = argsJson.get("attribute").asString
                    val value = argsJson.get("value").asNumber
                    val domain = entityId.substringBefore(".")
                    // Имя сервиса Home Assistant по атрибуту
                    val service = when (attribute) {
                        "temperature" -> "set_temperature"
                        "brightness" -> "turn_on"
                        "position" -> "set_cover_position"
                        else -> "set_$attribute"
                    }
                    haClient.callService(domain, service, entityId, mapOf(attribute to value))
                }
                "get_state" -> {
                    val entityId = argsJson.get("entity_id").asString
                    haClient.getState(entityId)
                }
                else -> "{\"error\": \"Unknown function: $name\"}"
            } } catch (e: Exception) { JsonObject().apply { addProperty("error", e.message) }.toString() }

            if(LOG_ENABLED) println("[FUNC] Result: $result")

            val responseObj = JsonObject()
            responseObj.addProperty("type", "conversation.item.create")
            val item = JsonObject()
            item.addProperty("type", "function_call_output")
            item.addProperty("call_id", callId)
            item.addProperty("output", result)
            responseObj.add("item", item)

            // The function output must be sent before response.create, so that the new response is
            // generated with the tool result in the conversation.
            send(gson.toJson(responseObj))
            send("""{"type": "response.create"}""")
        } catch (e: Exception) {
            if(LOG_ENABLED) println("[FUNC] Error: ${e.message}")
            e.printStackTrace()
        }
    }

    // ── Binary ──
    override fun onMessage(bytes: ByteBuffer?) {}

    // ── Ошибка ──
    override fun onError(ex: Exception?) {
        if(LOG_ENABLED) println("[WS] ✗ ERROR: ${ex?.message}")
        ex?.printStackTrace()
    }

    // ── Закрытие ──
    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        if(LOG_ENABLED) println("[WS] ✗ CLOSED: code=$code, reason=$reason, remote=$remote")

        // Очищаем ссылку чтобы не было stale connection
        openAiWsRef.compareAndSet(this, null)
    }

    /**
     * Returns true only when a frame was actually sent. It returns false for input under 2 bytes,
     * which is less than one 16-bit sample, and for chunks whose RMS is below
     * SILENCE_THRESHOLD_RMS.
     */
    fun sendAudio(pcm: ByteArray): Boolean {
        if (pcm.size < 2) return false

        val rms = calculateRms(pcm)

        // Отсекаем только физическую тишину — минимальный порог чтобы не слать "0"
        if (rms < SILENCE_THRESHOLD_RMS) return false

        // Ресемплинг 16kHz -> 24kHz
        val resampled = resampler16to24.process(pcm)

        val base64 = Base64.getEncoder().encodeToString(resampled)

        val now = System.currentTimeMillis()
        // Logs at most once every 3000 ms, whatever the call rate.
        if (now - lastSendLog > 3000) {
            if(LOG_ENABLED) println("[WS] → Audio RMS=%.0f | 16k=${pcm.size}B → 24k=${resampled.size}B".format(rms))
            lastSendLog = now
        }

        // Base64 output contains no quotes or backslashes, so it can be interpolated into the JSON
        // without escaping.
        send("""{"type":"input_audio_buffer.append","audio":"$base64"}""")
        return true
    }

    /**
     * Scans the raw text instead of parsing JSON, taking everything from after "delta":" up to the
     * next quote. For {"type":"response.audio.delta","delta":"AAEC"} it returns AAEC. It returns
     * an empty string when the key is missing or the value is empty.
     */
    private fun extractDelta(json: String): String {
        val key = "\"delta\":\""
        val start = json.indexOf(key)
        if (start < 0) return ""
        val valueStart = start + key.length
        val end = json.indexOf("\"", valueStart)
        return if (end > valueStart) json.substring(valueStart, end) else ""
    }

    /**
     * Commit is sent before response.create, so that the requested response is built from the
     * audio just committed.
     */
    fun commitAudio() {
        if(LOG_ENABLED) println("[WS] → Committing audio buffer")
        send("""{"type":"input_audio_buffer.commit"}""")
        send("""{"type":"response.create"}""")
    }
}

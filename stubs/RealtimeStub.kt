// Stand-in for OpenAI's Realtime API (its beta protocol, OpenAI-Beta: realtime=v1), for the tests
// and stubs/run.sh; the service itself can't be had here. It finds the user's turns by the energy of
// the audio, answers each with the next tool call of a list given at its start, and answers with
// audio, the user's last turn played back, once the list is used up or after a function output.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import org.java_websocket.WebSocket
import org.java_websocket.drafts.Draft
import org.java_websocket.exceptions.InvalidDataException
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer
import org.example.calculateRms

/** [calls] is a list like `control_device {"entity_id":"light.kitchen","action":"turn_on"};get_state {…}`. */
class RealtimeStub(port: Int, private val key: String, calls: String) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {
    private val calls = ArrayDeque(calls.split(";").map { it.trim() }.filter { it.isNotEmpty() }
        .map { it.substringBefore(" ") to it.substringAfter(" ", "{}") })
    private var callCount = 0
    /** Every event received, for the tests. */
    val received = LinkedBlockingQueue<JsonObject>()
    val started = CountDownLatch(1)

    init {
        isReuseAddr = true // like EspHomeServer: a restart within a minute finds the port in TIME_WAIT
    }

    /** One client's turn detection, from its session.update. */
    private class Session {
        var silenceMs = 500
        var threshold = 0.5
        var speaking = false
        var quietMs = 0
        val turn = ByteArrayOutputStream()
        var lastTurn = ByteArray(0)
    }

    override fun onWebsocketHandshakeReceivedAsServer(conn: WebSocket, draft: Draft, request: ClientHandshake): ServerHandshakeBuilder {
        // Neither the OpenAI-Beta header nor the model in the query is checked, though the beta
        // API needs both.
        if (!request.resourceDescriptor.startsWith("/v1/realtime") || request.getFieldValue("Authorization") != "Bearer $key") {
            println("[RT-STUB] ✗ Refused ${request.resourceDescriptor}: wrong or missing key")
            throw InvalidDataException(CloseFrame.POLICY_VALIDATION, "Unauthorized")  // Java-WebSocket answers it with 404
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request)
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        println("[RT-STUB] Connected ${handshake.resourceDescriptor}")
        conn.setAttachment(Session())
        send(conn, "session.created")
    }

    /**
     * Events carry no event_id, and session.created and session.updated carry no session object,
     * unlike the real API.
     */
    private fun send(conn: WebSocket, type: String, fill: JsonObject.() -> Unit = {}) =
        conn.send(JsonObject().apply { addProperty("type", type); fill() }.toString())

    override fun onMessage(conn: WebSocket, message: String) {
        val event = JsonParser.parseString(message).asJsonObject
        received.add(event)
        val session = conn.getAttachment<Session>()
        when (val type = event["type"]?.asString) {
            "session.update" -> {
                // Of turn_detection, only silence_duration_ms and threshold are used, and
                // prefix_padding_ms is ignored.
                event.getAsJsonObject("session").getAsJsonObject("turn_detection")?.let {
                    session.silenceMs = it["silence_duration_ms"]?.asInt ?: session.silenceMs
                    session.threshold = it["threshold"]?.asDouble ?: session.threshold
                }
                println("[RT-STUB] ← session.update (silence ${session.silenceMs} ms, threshold ${session.threshold})")
                send(conn, "session.updated")
            }
            "input_audio_buffer.append" -> {
                val audio = Base64.getDecoder().decode(event["audio"].asString)
                println("[RT-STUB] ← $type ${audio.size} bytes, RMS ${calculateRms(audio).toInt()}")
                detectSpeech(conn, session, audio)
            }
            "input_audio_buffer.commit" -> {
                // A commit never fails on an empty buffer here. Neither a commit nor
                // speech_stopped is followed by input_audio_buffer.committed or
                // conversation.item.created, as they are in the real API.
                println("[RT-STUB] ← $type")
                endTurn(conn, session)
            }
            "conversation.item.create" -> println("[RT-STUB] ← $type ${event["item"]}")
            "response.create" -> {
                println("[RT-STUB] ← $type")
                answerWithAudio(conn, session)
            }
            else -> {
                println("[RT-STUB] ← unknown event $type")
                send(conn, "error") {
                    add("error", JsonObject().apply {
                        addProperty("type", "invalid_request_error"); addProperty("message", "Unknown event type: $type")
                    })
                }
            }
        }
    }

    /** A chunk louder than threshold × 1000 RMS is speech; silenceMs of quieter audio ends the turn. */
    private fun detectSpeech(conn: WebSocket, session: Session, audio: ByteArray) {
        val loud = calculateRms(audio) > session.threshold * 1000
        if (loud && !session.speaking) {
            session.speaking = true
            session.turn.reset()
            send(conn, "input_audio_buffer.speech_started")
            println("[RT-STUB] → speech_started")
        }
        if (!session.speaking) return
        session.turn.write(audio)
        session.quietMs = if (loud) 0 else session.quietMs + audio.size / 48  // 24 kHz, 16-bit
        if (session.quietMs >= session.silenceMs) {
            send(conn, "input_audio_buffer.speech_stopped")
            println("[RT-STUB] → speech_stopped after ${session.turn.size() / 48} ms")
            endTurn(conn, session)
        }
    }

    private fun endTurn(conn: WebSocket, session: Session) {
        session.speaking = false
        session.quietMs = 0
        session.lastTurn = session.turn.toByteArray()
        val call = synchronized(calls) { calls.removeFirstOrNull() } ?: return answerWithAudio(conn, session)
        val callId = "call_${++callCount}"
        println("[RT-STUB] → tool call $callId ${call.first} ${call.second}")
        send(conn, "response.created")
        send(conn, "response.function_call_arguments.done") {
            addProperty("call_id", callId); addProperty("name", call.first); addProperty("arguments", call.second)
        }
        // response.done holds only a status, without the output items or usage.
        send(conn, "response.done") { add("response", JsonObject().apply { addProperty("status", "completed") }) }
    }

    private fun answerWithAudio(conn: WebSocket, session: Session) {
        println("[RT-STUB] → spoken answer, ${session.lastTurn.size} bytes")
        send(conn, "response.created")
        for (offset in session.lastTurn.indices step 4800) {
            val delta = session.lastTurn.copyOfRange(offset, minOf(offset + 4800, session.lastTurn.size))
            // Deltas carry only delta, without the response_id, item_id, output_index and
            // content_index that the real API sends.
            send(conn, "response.audio.delta") { addProperty("delta", Base64.getEncoder().encodeToString(delta)) }
        }
        send(conn, "response.audio.done")
        send(conn, "response.done") { add("response", JsonObject().apply { addProperty("status", "completed") }) }
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {}

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) = println("[RT-STUB] Closed ($code)")

    override fun onError(conn: WebSocket?, ex: Exception) = println("[RT-STUB] Error: ${ex.message}")

    override fun onStart() = started.countDown()
}

/** Serves on 127.0.0.1 at the port given (default 8765); the key is OPENAI_KEY, the tool calls REALTIME_CALLS. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8765
    RealtimeStub(port, System.getenv("OPENAI_KEY") ?: error("OPENAI_KEY is required"), System.getenv("REALTIME_CALLS") ?: "").start()
    println("[RT-STUB] Realtime API stand-in on ws://127.0.0.1:$port/v1/realtime")
}

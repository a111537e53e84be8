/*
 * Checks RealtimeWebSocket against RealtimeStub and HomeAssistantStub: the session.update sent on
 * open, which audio sendAudio passes on and at what rate, and how answer audio moves currentState
 * and fills audioOutQueue. It also checks that tool calls reach Home Assistant and that their
 * output goes back. OPENAI_URL, OPEN_AI_KEY and haClient are set before each test so that
 * RealtimeWebSocket reaches the stubs.
 */
package org.example

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stubs.HomeAssistantStub
import stubs.RealtimeStub

class RealtimeWebSocketTest {
    /**
     * Port 0 takes a free port, and the empty call list means the stub answers every turn with
     * audio, never with a tool call.
     */
    private val realtime = RealtimeStub(0, "test-key", "")
    private val ha = HomeAssistantStub()

    @BeforeEach
    fun start() {
        realtime.start()
        // Waits for onStart, so the URL below can use the port.
        realtime.started.await()
        ha.server.start()
        haClient = HomeAssistantClient(ha.url, ha.token)
        OPENAI_URL = "ws://127.0.0.1:${realtime.port}/v1/realtime"
        OPEN_AI_KEY = "test-key"
    }

    @AfterEach
    fun stop() {
        realtime.stop()
        ha.server.shutdown()
    }

    private fun connect() = RealtimeWebSocket().also { assertTrue(it.connectBlocking(5, SECONDS)) }

    /** The next event of [type] that the stand-in received. */
    private fun next(type: String) =
        generateSequence { realtime.received.poll(5, SECONDS) }.first { it["type"].asString == type }

    @Test
    fun `on open it sends session update with the device context and the three tools`() {
        // A quote and a backslash check that the context survives JSON escaping.
        devicesContext = "Лампа \"A\" (light.a\\b, state=on)"
        connect()
        val session = next("session.update")["session"].asJsonObject
        assertTrue(session["instructions"].asString.contains(devicesContext))
        assertEquals(listOf("control_device", "get_state", "set_value"), session["tools"].asJsonArray.map { it.asJsonObject["name"].asString })
    }

    @Test
    fun `sendAudio drops silence and sends loud audio at 24 kHz`() {
        val ws = connect()
        // 512 zero samples are silence and are dropped, while 512 samples of 3000 are sent.
        assertFalse(ws.sendAudio(ByteArray(1024)))
        assertTrue(ws.sendAudio(pcm(List(512) { 3000 })))
        // 512 samples at 16 kHz become 768 at 24 kHz, which is 1536 bytes.
        assertEquals(1536, Base64.getDecoder().decode(next("input_audio_buffer.append")["audio"].asString).size)
    }

    @Test
    fun `answer audio is queued at 16 kHz and nothing is left behind when it is done`() {
        currentState = SystemState.ACTIVE
        audioOutQueue.clear()
        // This socket is never connected: onMessage is called directly with server events.
        val ws = RealtimeWebSocket()
        // 2400 samples at 24 kHz (100 ms) resample to 1600 samples at 16 kHz, which is 3200 bytes.
        val delta = Base64.getEncoder().encodeToString(pcm(List(2400) { 1000 }))
        repeat(4) {
            ws.onMessage("""{"type":"response.audio.delta","delta":"$delta"}""")
            assertEquals(SystemState.SPEAKING, currentState)
        }
        ws.onMessage("""{"type":"response.audio.done"}""")
        assertEquals(SystemState.ACTIVE, currentState)
        val blocks = audioOutQueue.toList()
        // The 4 × 3200 = 12800 bytes come out in blocks, the first holding at least 8192 bytes,
        // and none are held back after response.audio.done.
        assertTrue(blocks[0].size >= 8192)
        assertEquals(4 * 3200, blocks.sumOf { it.size })
    }

    @Test
    fun `tool calls run against Home Assistant and their output goes back`() {
        val ws = connect()
        fun call(name: String, arguments: String): String {
            ws.onMessage(JsonObject().apply {
                addProperty("type", "response.function_call_arguments.done")
                addProperty("call_id", "call_$name"); addProperty("name", name); addProperty("arguments", arguments)
            }.toString())
            val item = next("conversation.item.create")["item"].asJsonObject
            assertEquals("function_call_output", item["type"].asString)
            assertEquals("call_$name", item["call_id"].asString)
            // Each function output must be followed by a response.create.
            next("response.create")
            return item["output"].asString
        }
        fun state(id: String) = JsonParser.parseString(haClient.getState(id)).asJsonObject

        val output = call("control_device", """{"entity_id":"light.kitchen","action":"turn_on"}""")
        assertEquals("on", JsonParser.parseString(output).asJsonArray[0].asJsonObject["state"].asString)
        assertEquals("on", state("light.kitchen")["state"].asString)

        call("set_value", """{"entity_id":"climate.living_room","attribute":"temperature","value":25}""")
        call("set_value", """{"entity_id":"light.kitchen","attribute":"brightness","value":90}""")
        // A cover's position is stored as current_position.
        call("set_value", """{"entity_id":"cover.bedroom","attribute":"position","value":40}""")
        assertEquals(25, state("climate.living_room")["attributes"].asJsonObject["temperature"].asInt)
        assertEquals(90, state("light.kitchen")["attributes"].asJsonObject["brightness"].asInt)
        assertEquals(40, state("cover.bedroom")["attributes"].asJsonObject["current_position"].asInt)

        assertEquals("""{"error": "Unknown function: fly"}""", call("fly", "{}"))
        // A call without entity_id gives an error object instead of a service call.
        assertTrue(JsonParser.parseString(call("control_device", """{"action":"turn_on"}""")).asJsonObject.has("error"))
    }
}

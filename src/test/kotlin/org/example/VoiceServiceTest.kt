/*
 * Runs the whole service against the three stubs. The ESP32 stub speaks the wake word and then a
 * command, and the command becomes a tool call that switches the kitchen light on in the Home
 * Assistant stub. After 1.5 s without speech, the service must return to WAITING.
 */
package org.example

import com.google.gson.JsonParser
import java.net.Socket
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.EspStub
import stubs.HomeAssistantStub
import stubs.RealtimeStub

class VoiceServiceTest {
    /**
     * Polls every 100 ms and fails, naming what it waited for, once the given seconds have passed.
     */
    private fun await(seconds: Int, what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for $what")
            Thread.sleep(100)
        }
    }

    @Test
    fun `a whole session - wake word, tool call, spoken answer, inactivity timeout`() {
        val ha = HomeAssistantStub().apply { server.start() }
        val realtime = RealtimeStub(0, "test-key", """control_device {"entity_id":"light.kitchen","action":"turn_on"}""")
        realtime.start()
        realtime.started.await()
        HA_URL = ha.url
        HA_TOKEN = ha.token
        OPENAI_URL = "ws://127.0.0.1:${realtime.port}/v1/realtime"
        OPEN_AI_KEY = "test-key"
        VOSK_MODEL_PATH = STUB_MODEL
        INACTIVITY_TIMEOUT_MS = 1500
        LOG_ENABLED = true
        // A daemon thread, so it cannot keep the JVM alive after the test.
        Thread { startVoiceService() }.apply { isDaemon = true; start() }
        await(15, "the ESP32 server") { runCatching { Socket("127.0.0.1", ESP_WS_PORT).close() }.isSuccess }

        val esp = EspStub()
        assertTrue(esp.connectBlocking())
        // 1 s of noise, the wake word, 0.8 s of noise, the command, then 9 s of noise plus play's
        // 3 s tail, all sent in real time.
        Thread { esp.play(listOf("pause:1000", "stubs/audio/джарвис.wav", "pause:800", "stubs/audio/включи свет на кухне.wav", "pause:9000")) }
            .apply { isDaemon = true; start() }
        val kitchen = { JsonParser.parseString(haClient.getState("light.kitchen")).asJsonObject["state"].asString }

        await(5, "the wake word") { currentState == SystemState.ACTIVE }
        await(8, "the tool call") { kitchen() == "on" }
        await(8, "the timeout") { currentState == SystemState.WAITING }
        // the wakeup sound (18390 bytes) and at least a second of the answer
        assertTrue(esp.received > 18390 + 32000, "${esp.received} bytes played")
        esp.close()
    }
}

/*
 * Runs each test against a fresh HomeAssistantStub, with the global haClient pointed at it. The
 * tests check the label lookup and the device lists built from it, the answers to a wrong token
 * and to an oddly shaped reply, and a service call that changes a state.
 */
package org.example

import com.google.gson.JsonParser
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.HomeAssistantStub

class HomeAssistantTest {
    private val ha = HomeAssistantStub()

    @BeforeEach
    fun start() {
        ha.server.start()
        haClient = HomeAssistantClient(ha.url, ha.token)
    }

    @AfterEach
    fun stop() = ha.server.shutdown()

    @Test
    fun `device context lists the labelled entities`() {
        // Only entities carrying the voice label are listed, so the kettle and the bedroom blinds,
        // which the fallback below includes, are missing here.
        assertEquals("Свет на кухне (light.kitchen, state=off); Кондиционер (climate.living_room, state=heat); " +
            "Температура (sensor.temperature, state=21.5)", loadHomeAssistantDevices())
    }

    @Test
    fun `an unknown label finds nothing and the fallback lists controllable domains only`() {
        assertEquals(0, haClient.getEntitiesByLabel("no_such_label").size())
        // The fallback leaves out sensor.temperature, which the labelled list above includes, so a
        // sensor does not count as controllable.
        assertEquals("Свет на кухне (light.kitchen, state=off); Чайник (switch.kettle, state=off); " +
            "Кондиционер (climate.living_room, state=heat); Шторы в спальне (cover.bedroom, state=closed)",
            loadAllControllableDevices())
    }

    @Test
    fun `a reply of an unexpected shape ends the label lookup at once`(@TempDir dir: File) {
        // A data file whose labels hold a bare string and whose entity list is empty. The lookup
        // must give nothing, and well within 5 s.
        val data = File(dir, "ha.json").apply { writeText("""{"token": "t", "labels": ["voice_control"], "entities": []}""") }
        val odd = HomeAssistantStub(data).apply { server.start() }
        val started = System.currentTimeMillis()
        assertEquals(0, HomeAssistantClient(odd.url, "t").getEntitiesByLabel(VOICE_LABEL).size())
        assertTrue(System.currentTimeMillis() - started < 5000)
        odd.server.shutdown()
    }

    @Test
    fun `a wrong token gives no entities and HTTP 401 errors`() {
        val client = HomeAssistantClient(ha.url, "wrong")
        assertEquals(0, client.getEntitiesByLabel(VOICE_LABEL).size())
        for (answer in listOf(client.callService("light", "turn_on", "light.kitchen"), client.getState("light.kitchen"))) {
            // Both calls report the failure as a JSON object whose error is "HTTP 401" instead of
            // throwing.
            assertEquals("HTTP 401", JsonParser.parseString(answer).asJsonObject["error"].asString)
        }
    }

    @Test
    fun `a service call changes the state`() {
        // The brightness passed as extra data is stored with the state, so it reads back as 128.
        haClient.callService("light", "turn_on", "light.kitchen", mapOf("brightness" to 128))
        val state = JsonParser.parseString(haClient.getState("light.kitchen")).asJsonObject
        assertEquals("on", state["state"].asString)
        assertEquals(128, state["attributes"].asJsonObject["brightness"].asInt)
    }
}

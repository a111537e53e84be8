/*
 * Feeds recordings and seeded noise, cut into 1024-byte chunks, through WakeWordDetector and
 * SpeechDetector with the stub Vosk model. The tests check which words fire, the cooldown after a
 * detection or a reset, and lastSpeechTime.
 */
package org.example

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.noise

class WakeWordDetectorTest {
    /**
     * True if any chunk made processAudio return true.
     */
    private fun WakeWordDetector.hears(vararg parts: ByteArray) = chunks(*parts).count { processAudio(it) } > 0

    @Test
    fun `wake word fires, the command phrase does not, and a second detection within 2 s is ignored`() {
        val wake = WakeWordDetector(STUB_MODEL, START_WORDS)
        assertFalse(wake.hears(noise(1000), wav("включи свет на кухне"), noise(300)))
        assertTrue(wake.hears(wav("джарвис"), noise(300)))
        // Right after a detection, the same word is ignored.
        assertFalse(wake.hears(wav("джарвис"), noise(300)))
    }

    @Test
    fun `reset starts the cooldown`() {
        val wake = WakeWordDetector(STUB_MODEL, START_WORDS)
        wake.reset()
        // After reset, the word is ignored even with 1 s of noise before it.
        assertFalse(wake.hears(noise(1000), wav("джарвис"), noise(300)))
    }

    @Test
    fun `stop detector fires on its word and not on the wake word`() {
        val stop = WakeWordDetector(STUB_MODEL, STOP_WORDS)
        assertFalse(stop.hears(noise(1000), wav("джарвис"), noise(300)))
        assertTrue(stop.hears(wav("стоп"), noise(300)))
    }

    @Test
    fun `speech detector notes the command phrase and reset clears it`() {
        val speech = SpeechDetector(STUB_MODEL)
        chunks(noise(1000)).forEach { speech.processAudio(it) }
        // Noise alone leaves lastSpeechTime at 0.
        assertEquals(0L, speech.lastSpeechTime)
        chunks(wav("включи свет на кухне"), noise(300)).forEach { speech.processAudio(it) }
        assertTrue(speech.lastSpeechTime > 0)
        speech.reset()
        assertEquals(0L, speech.lastSpeechTime)
    }
}

/*
 * Checks Resampler's output length, level, filtering and reset over streams of chunks, and checks
 * resampleAudio, amplifyPcm and calculateRms on a few samples each.
 */
package org.example

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AudioTest {
    @Test
    fun `resamplers keep the rate ratio over consecutive chunks and a constant signal constant`() {
        val up = Resampler(16000, 24000)
        // 512 samples at 16 kHz make 512 × 24000 / 16000 = 768 samples at 24 kHz, for the second
        // chunk as for the first.
        repeat(2) { assertEquals(List(768) { 1000 }, samples(up.process(pcm(List(512) { 1000 })))) }
        val down = Resampler(24000, 16000)
        val outs = List(3) { samples(down.process(pcm(List(300) { 1000 }))) }
        assertEquals(listOf(200, 200, 200), outs.map { it.size })
        assertTrue(outs[2].all { abs(it - 1000) <= 1 }, outs[2].toString())
    }

    @Test
    fun `downsampling removes what lies above the new Nyquist frequency`() {
        val tone = pcm(List(2400) { (1000 * sin(2 * PI * 10000 * it / 24000)).toInt() })
        // 10 kHz lies above 8 kHz, half of 16 kHz. The 2400 input samples give 1600 output
        // samples, and the first 100 of them (200 bytes) are left out of the RMS.
        assertTrue(calculateRms(Resampler(24000, 16000).process(tone).copyOfRange(200, 3200)) < 50)
    }

    @Test
    fun `resampleAudio takes a chunk of one sample`() {
        assertEquals(listOf(1000, 1000), samples(resampleAudio(pcm(listOf(1000)), 8000, 16000)))
    }

    @Test
    fun `reset forgets the previous chunk`() {
        val chunk = pcm(List(300) { if (it % 2 == 0) 500 else -500 })
        val used = Resampler(24000, 16000)
        used.process(pcm(List(300) { 20000 }))
        used.reset()
        assertArrayEquals(Resampler(24000, 16000).process(chunk), used.process(chunk))
    }

    @Test
    fun `gain clamps to 16 bits and RMS is the root mean square`() {
        // 20000 × 2 and -20000 × 2 fall outside 16 bits and clamp to 32767 and -32768. The RMS of
        // 3 and -4 is √((9 + 16) / 2) ≈ 3.5355.
        assertEquals(listOf(32767, -32768, 200), samples(amplifyPcm(pcm(listOf(20000, -20000, 100)), 2f)))
        assertEquals(3.5355, calculateRms(pcm(listOf(3, -4))), 1e-4)
    }
}

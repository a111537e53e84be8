/*
 * Converts chunks of little-endian 16-bit PCM from fromRate to toRate, keeping state between calls
 * so consecutive chunks form one stream. When downsampling, each chunk first goes through a 31-tap
 * windowed-sinc low-pass. The result is then Catmull-Rom interpolated, with the previous chunk's
 * last three samples prepended. Call reset before starting a new stream.
 */
package org.example

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Анти-aliasing фильтр + cubic интерполяция (Catmull-Rom). */
class Resampler(
    private val fromRate: Int,
    private val toRate: Int
) {
    /**
     * Output samples per input sample; 48000 to 16000 gives 0.333.
     */
    private val ratio = toRate.toDouble() / fromRate

    /**
     * Last three filtered samples of the previous chunk, oldest first.
     */
    private val tail = ShortArray(3)
    private var hasTail = false

    // FIR lowpass для downsampling (анти-aliasing)
    private val firCoeffs: DoubleArray? = if (fromRate > toRate) {
        // Normalized cutoff is half the rate ratio, the new Nyquist frequency; 48000 to 16000
        // gives 0.167 of the input rate.
        val cutoff = toRate.toDouble() / fromRate / 2
        val n = 30
        val coeffs = DoubleArray(n + 1)
        var sum = 0.0
        for (i in 0..n) {
            // The centre tap (i = 15) uses the sinc limit 2*cutoff, which avoids a division by
            // zero.
            val sinc = if (i == n / 2) 2.0 * cutoff
                       else sin(2.0 * cutoff * (PI * (i - n / 2.0))) / (PI * (i - n / 2.0))
            val hamming = 0.54 - 0.46 * cos(2.0 * PI * i / n)
            coeffs[i] = sinc * hamming
            sum += coeffs[i]
        }
        // Normalizing the taps to sum 1 gives unity gain, so a constant input passes through
        // unchanged.
        for (i in coeffs.indices) coeffs[i] /= sum
        coeffs
    } else null

    private val firHistory = if (fromRate > toRate) DoubleArray(firCoeffs!!.size) else DoubleArray(0)
    private var firHistPos = 0

    private fun applyLowPass(input: ShortArray): ShortArray {
        val coeffs = firCoeffs ?: return input
        val n = coeffs.size
        val output = ShortArray(input.size)
        for (i in input.indices) {
            firHistory[firHistPos] = input[i].toDouble()
            firHistPos = (firHistPos + 1) % n
            var acc = 0.0
            for (j in 0 until n) {
                // firHistPos is one past the newest sample, so this is the j-th most recent; e.g.
                // pos 0 and j 0 give slot 30.
                val idx = ((firHistPos - 1 - j) % n + n) % n
                acc += coeffs[j] * firHistory[idx]
            }
            output[i] = acc.toInt().coerceIn(-32768, 32767).toShort()
        }
        return output
    }

    fun process(input: ByteArray): ByteArray {
        val raw = ShortArray(input.size / 2)
        ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(raw)
        // Empty or one-byte input returns nothing and leaves all state untouched.
        if (raw.isEmpty()) return ByteArray(0)

        // Downsampling → анти-aliasing фильтр
        val inShorts = if (firCoeffs != null) applyLowPass(raw) else raw

        // Добавляем tail для корректных интерполяций на границе
        val extended: ShortArray
        val startOffset: Int
        if (hasTail) {
            extended = ShortArray(3 + inShorts.size)
            tail.copyInto(extended)
            inShorts.copyInto(extended, 3)
            startOffset = 3
        } else {
            extended = inShorts
            startOffset = 0
        }

        // Truncated: 960 samples at ratio 1/3 give 320.
        val outSize = (inShorts.size * ratio).toInt()
        val outShorts = ShortArray(outSize)
        for (i in 0 until outSize) {
            // With ratio 1/3 and offset 3, i = 1 maps to 6.0, the fourth new sample.
            val srcIdx = i / ratio + startOffset
            val x = srcIdx.toInt().coerceIn(0, extended.size - 1)
            val x0 = (x - 1).coerceIn(0, extended.size - 1)
            val x1 = x
            val x2 = (x + 1).coerceIn(0, extended.size - 1)
            val x3 = (x + 2).coerceIn(0, extended.size - 1)
            val t = srcIdx - x

            // Catmull-Rom cubic interpolation
            val a = -0.5 * extended[x0] + 1.5 * extended[x1] - 1.5 * extended[x2] + 0.5 * extended[x3]
            val b = extended[x0] - 2.5 * extended[x1] + 2.0 * extended[x2] - 0.5 * extended[x3]
            val c = -0.5 * extended[x0] + 0.5 * extended[x2]
            // At t = 0 the result equals d, so the curve passes through each input sample.
            val d = extended[x1].toDouble()

            val result = a * t * t * t + b * t * t + c * t + d
            outShorts[i] = result.toInt().coerceIn(-32768, 32767).toShort()
        }

        // Обновляем tail: последние 3 отфильтрованных сэмпла
        val n = inShorts.size
        // Shorter chunks shift older tail entries forward to keep the last three samples in order;
        // without a prior tail the first sample fills the gap.
        if (n >= 3) { tail[0] = inShorts[n-3]; tail[1] = inShorts[n-2]; tail[2] = inShorts[n-1] }
        else if (n == 2) { tail[0] = if (hasTail) tail[2] else inShorts[0]; tail[1] = inShorts[0]; tail[2] = inShorts[1] }
        else if (n == 1) { tail[0] = if (hasTail) tail[1] else inShorts[0]; tail[1] = if (hasTail) tail[2] else inShorts[0]; tail[2] = inShorts[0] }
        hasTail = true

        val out = ByteArray(outShorts.size * 2)
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(outShorts)
        return out
    }

    /**
     * The next chunk then starts like the first chunk of a fresh instance.
     */
    fun reset() {
        hasTail = false
        tail.fill(0)
        firHistory.fill(0.0)
        firHistPos = 0
    }
}

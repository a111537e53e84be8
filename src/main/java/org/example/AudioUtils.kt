/*
 * Converts raw 16-bit little-endian PCM byte buffers. It offers cubic resampling between 16 kHz
 * and 24 kHz, linear resampling between any two rates, a stereo-to-mono downmix and a one-sample
 * blend across chunk boundaries. Each function decodes the bytes into a ShortArray, works on the
 * samples and encodes the result back to little-endian bytes, so an odd trailing byte is dropped.
 * Only lightSmooth keeps state between calls, in the top-level lastAudioSample, so its chunks must
 * arrive in stream order.
 */
package org.example

/**
 * Last sample of the previous chunk passed to lightSmooth; zero disables blending on the next
 * call.
 */
var lastAudioSample: Short = 0

fun resample16to24(input: ByteArray): ByteArray {
    val inShorts = ShortArray(input.size / 2)
    java.nio.ByteBuffer.wrap(input).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer().get(inShorts)

    val ratio = 24000.0 / 16000.0 // 1.5x
    // Length truncates, for example 3 input samples give 4.5, which becomes 4 output samples.
    val outSize = (inShorts.size * ratio).toInt()
    val outShorts = ShortArray(outSize).also { ss ->
        for (i in ss.indices) {
            // Maps the output index back to a fractional source position, for example i=1 gives
            // 0.667 with t=0.667.
            val srcIdx = i / ratio
            val x = srcIdx.toInt().coerceIn(0, inShorts.size - 1)
            // Neighbour indices are clamped, so at either edge the end sample is repeated rather
            // than read out of bounds.
            val x0 = (x - 1).coerceIn(0, inShorts.size - 1)
            val x1 = x
            val x2 = (x + 1).coerceIn(0, inShorts.size - 1)
            val x3 = (x + 2).coerceIn(0, inShorts.size - 1)
            val t = srcIdx - x
            // These cubic coefficients give the x1 sample at t=0 and the x2 sample at t=1, with
            // the outer neighbours shaping the curve between them.
            val a = (-0.5*inShorts[x0] + 1.5*inShorts[x1] - 1.5*inShorts[x2] + 0.5*inShorts[x3])
            val b = (inShorts[x0] - 2.5*inShorts[x1] + 2.0*inShorts[x2] - 0.5*inShorts[x3])
            val c = (-0.5*inShorts[x0] + 0.5*inShorts[x2])
            val d = inShorts[x1].toDouble()
            val v = (a * t * t * t + b * t * t + c * t + d).toInt()
            // The cubic can overshoot between samples, so the result is clamped to the 16-bit
            // range.
            ss[i] = v.coerceIn(-32768, 32767).toShort()
        }
    }

    val out = ByteArray(outShorts.size * 2)
    java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer().put(outShorts)
    return out
}

fun resample24to16(input: ByteArray): ByteArray {
    val inShorts = ShortArray(input.size / 2)
    java.nio.ByteBuffer.wrap(input).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer().get(inShorts)

    val ratio = 16000.0 / 24000.0 // 0.6667
    // Three input samples give two output samples.
    val outSize = (inShorts.size * ratio).toInt()
    val outShorts = ShortArray(outSize)

    for (i in 0 until outSize) {
        // Source positions step by 1.5 (0, 1.5, 3.0), so every other output lands halfway between
        // samples.
        val srcIdx = i / ratio
        val x = srcIdx.toInt().coerceIn(0, inShorts.size - 1)
        val x0 = (x - 1).coerceIn(0, inShorts.size - 1)
        val x1 = x
        val x2 = (x + 1).coerceIn(0, inShorts.size - 1)
        val x3 = (x + 2).coerceIn(0, inShorts.size - 1)

        // Catmull-Rom Interpolation (cubic)
        val t = srcIdx - x
        val a = (-0.5*inShorts[x0] + 1.5*inShorts[x1] - 1.5*inShorts[x2] + 0.5*inShorts[x3])
        val b = (inShorts[x0] - 2.5*inShorts[x1] + 2.0*inShorts[x2] - 0.5*inShorts[x3])
        val c = (-0.5*inShorts[x0] + 0.5*inShorts[x2])
        val d = inShorts[x1].toDouble()

        val out = a*t*t*t + b*t*t + c*t + d
        outShorts[i] = out.toInt().coerceIn(-32768, 32767).toShort()
    }

    val out = ByteArray(outShorts.size * 2)
    java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer().put(outShorts)
    return out
}

fun lightSmooth(current: ByteArray): ByteArray {
    val currentShorts = ShortArray(current.size / 2)
    java.nio.ByteBuffer.wrap(current).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer().get(currentShorts)

    // 1. Gently blend only the first sample with the previous chunk
    if (currentShorts.isNotEmpty() && lastAudioSample != 0.toShort()) {
        // The sum is computed as Int, so it cannot overflow Short; a previous sample of 100 and a
        // current one of -300 give -100.
        currentShorts[0] = ((lastAudioSample + currentShorts[0]) / 2).toShort()
    }

    // 2. Remember the last sample
    if (currentShorts.isNotEmpty()) {
        // This is stored after the blend, so for a one-sample chunk the blended value is kept.
        lastAudioSample = currentShorts[currentShorts.lastIndex]
    }

    val output = ByteArray(currentShorts.size * 2)
    java.nio.ByteBuffer.wrap(output).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer().put(currentShorts)

    return output
}

fun stereoToMono(stereo: ByteArray): ByteArray {
    val shorts = ShortArray(stereo.size / 2)
    java.nio.ByteBuffer.wrap(stereo).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer().get(shorts)

    // Samples are read as interleaved L,R pairs, and an unpaired final sample is ignored.
    val mono = ShortArray(shorts.size / 2)
    for (i in mono.indices) {
        val L = shorts[i * 2].toInt()
        val R = shorts[i * 2 + 1].toInt()
        // Int division truncates toward zero, so L=3 and R=-4 give 0.
        mono[i] = ((L + R) / 2).toShort()
    }

    val out = ByteArray(mono.size * 2)
    java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer().put(mono)
    return out
}

fun resampleAudio(input: ByteArray, fromRate: Int, toRate: Int): ByteArray {
    val inShorts = ShortArray(input.size / 2)
    java.nio.ByteBuffer.wrap(input).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer().get(inShorts)

    val ratio = toRate.toDouble() / fromRate
    val outSize = (inShorts.size * ratio).toInt()
    val outShorts = ShortArray(outSize)

    for (i in 0 until outSize) {
        val srcIdx = i / ratio
        // Capping x at size-2 keeps x+1 in range; past that point t exceeds 1, so the line through
        // the last two samples is extended.
        val x = srcIdx.toInt().coerceIn(0, maxOf(inShorts.size - 2, 0))
        val t = srcIdx - x

        // Linear interpolation
        val v0 = inShorts[x].toDouble()
        // minOf covers single-sample input, where x+1 would be out of range, so v1 equals v0.
        val v1 = inShorts[minOf(x + 1, inShorts.size - 1)].toDouble()
        val interpolated = v0 + (v1 - v0) * t

        outShorts[i] = interpolated.toInt().coerceIn(-32768, 32767).toShort()
    }

    val out = ByteArray(outShorts.size * 2)
    java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .asShortBuffer().put(outShorts)
    return out
}

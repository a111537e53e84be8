// Stand-in for the Vosk speech recognizer (org.vosk), for the tests and for stubs/run.sh. No Vosk
// model is served to this project's machines, and Vosk 0.3.45 has no native library for Arm Linux.
// Here a model is a folder of recordings, one 16 kHz mono 16-bit WAV per word or phrase, the file's
// name being its text, and the recognizer finds them in the audio by dynamic time warping over log
// band energies. The real com.alphacephei:vosk jar stays the dependency for real use.
package org.vosk

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

enum class LogLevel { WARNINGS }

object LibVosk {
    /**
     * Does nothing in this stub, while the real call sets the native library's log level.
     */
    @JvmStatic fun setLogLevel(level: LogLevel) {}
}

private const val WINDOW = 400       // 25 ms at 16 kHz
private const val HOP = 160          // 10 ms
private const val FFT_SIZE = 512
private const val BANDS = 12
private const val FLOOR = 1e8        // added to every band energy, so quiet frames look alike
private const val QUIET_RMS = 300.0  // the service drops quieter 512-sample chunks in WAITING
private const val THRESHOLD = 3.0    // mean distance per recording frame that counts as a match

private val hamming = DoubleArray(WINDOW) { 0.54 - 0.46 * cos(2 * PI * it / (WINDOW - 1)) }
// FFT bins of the band edges, log-spaced from 150 Hz to 7 kHz
private val bandEdges = IntArray(BANDS + 1) { (150.0 * (7000.0 / 150).pow(it / BANDS.toDouble()) * FFT_SIZE / 16000).toInt() }

private fun fft(re: DoubleArray, im: DoubleArray) {
    val n = re.size
    var j = 0
    for (i in 1 until n) {
        var bit = n shr 1
        while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
        j = j xor bit
        if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
    }
    var len = 2
    while (len <= n) {
        for (k in 0 until len / 2) {
            val wr = cos(-2 * PI * k / len); val wi = sin(-2 * PI * k / len)
            for (a in k until n step len) {
                val b = a + len / 2
                val xr = re[b] * wr - im[b] * wi; val xi = re[b] * wi + im[b] * wr
                re[b] = re[a] - xr; im[b] = im[a] - xi; re[a] += xr; im[a] += xi
            }
        }
        len = len shl 1
    }
}

/** Log band energies of the frame at [start], less their mean, so that loudness does not count. */
private fun features(samples: DoubleArray, start: Int): DoubleArray {
    val re = DoubleArray(FFT_SIZE); val im = DoubleArray(FFT_SIZE)
    for (i in 0 until WINDOW) re[i] = samples[start + i] * hamming[i]
    fft(re, im)
    val f = DoubleArray(BANDS) { k ->
        var sum = 0.0
        for (b in bandEdges[k] until max(bandEdges[k + 1], bandEdges[k] + 1)) sum += re[b] * re[b] + im[b] * im[b]
        ln(sum + FLOOR)
    }
    val mean = f.average()
    return DoubleArray(BANDS) { f[it] - mean }
}

private fun samples(pcm: ByteArray, len: Int) =
    DoubleArray(len / 2) { ((pcm[2 * it + 1].toInt() shl 8) or (pcm[2 * it].toInt() and 0xFF)).toDouble() }

private fun rms(s: DoubleArray) = sqrt(s.sumOf { it * it } / s.size)

class Model(path: String) {
    /** Frames of each recording, its quiet 512-sample ends trimmed as the service's gate does. */
    internal val recordings: Map<String, List<DoubleArray>> =
        File(path).listFiles { f -> f.name.endsWith(".wav") }.orEmpty().associate { file ->
            val bytes = AudioSystem.getAudioInputStream(file).use { it.readAllBytes() }
            val all = samples(bytes, bytes.size)
            val loud = (all.indices step 512).filter { rms(all.copyOfRange(it, minOf(it + 512, all.size))) >= QUIET_RMS }
            val s = if (loud.isEmpty()) DoubleArray(0) else all.copyOfRange(loud.first(), minOf(loud.last() + 512, all.size))
            file.name.removeSuffix(".wav") to (0..s.size - WINDOW step HOP).map { features(s, it) }
        }.filterValues { it.isNotEmpty() }

    init {
        if (recordings.isEmpty()) throw IOException("Failed to create a model: no recordings in $path")
    }

    fun close() {}
}

class Recognizer private constructor(private val known: Map<String, List<DoubleArray>>) {
    /**
     * This stub ignores sampleRate, unlike the real Recognizer, which decodes at that rate.
     */
    constructor(model: Model, sampleRate: Float) : this(model.recordings)

    /** Knows only the words of the JSON array [grammar] that the model has. */
    constructor(model: Model, sampleRate: Float, grammar: String) :
        this(JsonParser.parseString(grammar).asJsonArray.map { it.asString }.let { words -> model.recordings.filterKeys { it in words } })

    /** Per recording, the cost of its best alignment ending at the newest frame, for each of its frames. */
    private val columns = HashMap<String, DoubleArray>()
    private var pending = DoubleArray(0)
    private var text = ""

    /**
     * Here true means a recording matched; the real recognizer returns true at the end of an
     * utterance.
     */
    fun acceptWaveForm(data: ByteArray, len: Int): Boolean {
        pending += samples(data, len)
        var start = 0
        var found = false
        while (pending.size - start >= WINDOW) {
            found = step(features(pending, start)) || found
            start += HOP
        }
        pending = pending.copyOfRange(start, pending.size)
        return found
    }

    /** One column of a subsequence DTW per recording: it may start at any frame heard. */
    private fun step(frame: DoubleArray): Boolean {
        for ((word, rec) in known) {
            val prev = columns[word] ?: DoubleArray(rec.size) { Double.POSITIVE_INFINITY }
            val col = DoubleArray(rec.size)
            for (j in rec.indices) {
                val d = sqrt(rec[j].indices.sumOf { (rec[j][it] - frame[it]).pow(2) })
                col[j] = d + if (j == 0) 0.0 else minOf(prev[j - 1], prev[j], col[j - 1])
            }
            columns[word] = col
            if (col.last() / rec.size < THRESHOLD) {
                text = word
                columns.clear()
                return true
            }
        }
        return false
    }

    val result: String
        get() = JsonObject().apply { addProperty("text", text) }.toString().also { text = "" }

    /**
     * This stub always gives an empty partial, unlike Vosk, which reports the words heard so far.
     */
    val partialResult: String
        get() = """{"partial": ""}"""

    fun reset() {
        columns.clear()
        pending = DoubleArray(0)
        text = ""
    }

    fun close() {}
}

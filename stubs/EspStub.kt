// Stand-in for the ESP32 with its microphone and speaker, for stubs/esp.sh and the tests; the device
// can't be had here. It streams WAV files and pauses to the service in real time, as the device's
// microphone would, and records what the service sends it to play.
package stubs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/** Microphone noise, RMS about 100, as a real microphone never sends digital silence. */
fun noise(ms: Int, random: Random = Random(7)): ByteArray {
    val buf = ByteBuffer.allocate(ms * 32).order(ByteOrder.LITTLE_ENDIAN)
    while (buf.hasRemaining()) buf.putShort((random.nextGaussian() * 100).toInt().toShort())
    return buf.array()
}

class EspStub(uri: URI = URI("ws://127.0.0.1:8887")) : WebSocketClient(uri) {
    private val recording = ByteArrayOutputStream()
    private val random = Random(1)
    @Volatile private var lastFrameTime = 0L
    private var burstStart = 0

    /** Bytes received so far: 16 kHz mono 16-bit PCM. */
    val received: Int get() = synchronized(recording) { recording.size() }

    override fun onOpen(handshake: ServerHandshake) = println("[ESP-STUB] Connected to $uri")

    override fun onMessage(message: String) = println("[ESP-STUB] Text: $message")

    override fun onMessage(bytes: ByteBuffer) {
        synchronized(recording) {
            if (lastFrameTime == 0L) {
                burstStart = recording.size()
                println("[ESP-STUB] ▶ Audio arriving")
            }
            recording.write(ByteArray(bytes.remaining()).also { bytes.get(it) })
            lastFrameTime = System.currentTimeMillis()
        }
    }

    override fun onClose(code: Int, reason: String, remote: Boolean) = println("[ESP-STUB] Closed ($code $reason)")

    override fun onError(ex: Exception) = println("[ESP-STUB] Error: ${ex.message}")

    /**
     * Streams [items], WAV files (16 kHz mono 16-bit) and `pause:MS`, then [tailMs] of noise, in
     * 1024-byte chunks every 32 ms, and notes when the audio it is sent starts and stops.
     */
    fun play(items: List<String>, tailMs: Int = 3000) {
        val audio = ByteArrayOutputStream()
        for (item in items) {
            if (item.startsWith("pause:")) audio.write(noise(item.removePrefix("pause:").toInt(), random))
            else audio.write(AudioSystem.getAudioInputStream(File(item)).use { it.readAllBytes() })
        }
        audio.write(noise(tailMs, random))
        val pcm = audio.toByteArray()
        val start = System.currentTimeMillis()
        for ((n, offset) in (pcm.indices step 1024).withIndex()) {
            Thread.sleep(maxOf(0L, start + n * 32L - System.currentTimeMillis()))
            if (isOpen) send(pcm.copyOfRange(offset, minOf(offset + 1024, pcm.size)))
            synchronized(recording) {
                if (lastFrameTime != 0L && System.currentTimeMillis() - lastFrameTime > 500) {
                    lastFrameTime = 0L
                    println("[ESP-STUB] ■ Audio stopped: %.2f s received".format((recording.size() - burstStart) / 32000.0))
                }
            }
        }
    }

    fun saveRecording(file: File) {
        val pcm = synchronized(recording) { recording.toByteArray() }
        val format = AudioFormat(16000f, 16, 1, true, false)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(pcm), format, pcm.size / 2L), AudioFileFormat.Type.WAVE, file)
        println("[ESP-STUB] Recording of %.2f s saved to $file".format(pcm.size / 32000.0))
    }
}

/** Arguments: WAV files and pauses (`pause:2500`), streamed to ws://127.0.0.1:8887. */
fun main(args: Array<String>) {
    val esp = EspStub()
    if (!esp.connectBlocking()) error("[ESP-STUB] Could not connect to ${esp.uri}")
    esp.play(args.toList())
    esp.closeBlocking()
    esp.saveRecording(File("target/esp-recording.wav"))
}

/*
 * Runs EspHomeServer on a free local port and talks to it through WebSocket clients. The tests
 * check that binary frames reach onAudioReceived and that sendAudio cuts audio into frames for the
 * connection heard from last. They also check that onEspDisconnected counts only that connection's
 * close, and that playSoundSync sends a whole sound through the global espServer.
 */
package org.example

import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import unnamed.EspHomeServer

class EspHomeServerTest {
    /**
     * A port the OS reports free, released at once so that the server can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val server = EspHomeServer(port)
    private val audio = LinkedBlockingQueue<ByteArray>()
    private val disconnects = AtomicInteger()

    /** A device that notes the size of every binary frame it is sent. */
    inner class Client : WebSocketClient(URI("ws://127.0.0.1:$port")) {
        val frames = LinkedBlockingQueue<Int>()
        init { assertTrue(connectBlocking(5, SECONDS)) }
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) {}
        override fun onMessage(bytes: ByteBuffer) { frames.add(bytes.remaining()) }
        override fun onClose(code: Int, reason: String, remote: Boolean) {}
        override fun onError(ex: Exception) {}
    }

    @BeforeEach
    fun start() {
        server.onAudioReceived = { audio.add(it) }
        server.onEspDisconnected = { disconnects.incrementAndGet() }
        server.start()
        // Retries a plain TCP connect every 20 ms, so no test connects before the server accepts
        // connections.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(20)
    }

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun `binary frames are audio and text frames are not`() {
        val client = Client()
        client.send("hello")
        client.send(byteArrayOf(1, 2, 3, 4))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), audio.poll(5, SECONDS))
        // The text frame must not reach onAudioReceived, so nothing more may arrive within 200 ms.
        assertNull(audio.poll(200, MILLISECONDS))
    }

    @Test
    fun `audio goes in 8 KB frames to the connection that spoke last`() {
        val first = Client()
        val last = Client()
        // Polling the audio queue waits until the server has handled each frame, and the pause
        // keeps the two apart, so last is the connection heard from most recently.
        first.send(byteArrayOf(0, 0)); audio.poll(5, SECONDS)
        Thread.sleep(20)
        last.send(byteArrayOf(0, 0)); audio.poll(5, SECONDS)
        server.sendAudio(ByteArray(20000))
        // 20000 bytes = 8192 + 8192 + 3616.
        assertEquals(listOf(8192, 8192, 3616), List(3) { last.frames.poll(5, SECONDS) })
        // The earlier connection gets nothing.
        assertNull(first.frames.poll(200, MILLISECONDS))
    }

    @Test
    fun `only closing the last connection reports a disconnect`() {
        val first = Client()
        val last = Client()
        first.closeBlocking()
        last.closeBlocking()
        Thread.sleep(300)
        // The 300 ms wait lets both closes reach the server, yet only one disconnect may be
        // counted.
        assertEquals(1, disconnects.get())
    }

    @Test
    fun `a sound is sent whole as 16 kHz mono`() {
        val client = Client()
        espServer = server
        playSoundSync("wakeup.mp3")
        Thread.sleep(200)
        // Sums the sizes of every binary frame received. 16000 bytes is exactly 500 ms and 19200
        // bytes is 600 ms.
        val bytes = client.frames.sum()
        // half a second of sound, with the MP3 encoder's padding: 32 bytes a millisecond
        assertTrue(bytes in 16000..19200, "$bytes bytes")
    }
}

/*
 * Runs a WebSocket server that passes every binary frame's bytes to onAudioReceived and sends PCM
 * back through sendAudio. Each connection's last-activity time is kept in lastMessageTime and
 * refreshed on open, binary, text and ping. sendAudio picks its target from those times. The
 * watchdog started in onStart closes connections that have been silent for longer than
 * STALE_TIMEOUT_MS. onEspConnected fires on every open, but onEspDisconnected fires only once no
 * other connection is open.
 */
package unnamed

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.example.LOG_ENABLED
import org.java_websocket.WebSocket
import org.java_websocket.framing.Framedata
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class EspHomeServer(port: Int) : WebSocketServer(InetSocketAddress(port)) {

    var onAudioReceived: ((ByteArray) -> Unit)? = null
    var onEspConnected: (() -> Unit)? = null
    var onEspDisconnected: (() -> Unit)? = null

    /**
     * Written from socket callbacks and read on the watchdog thread, hence a concurrent map;
     * entries leave on close or when the watchdog drops a connection.
     */
    private val lastMessageTime = ConcurrentHashMap<WebSocket, Long>()
    // 45 секунд без сообщений -- считаем соединение мёртвым
    private val STALE_TIMEOUT_MS = 45_000L

    /**
     * A daemon thread, so the watchdog never keeps the JVM alive by itself.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "esp-ws-watchdog").apply { isDaemon = true }
    }

    init {
        isReuseAddr = true // позволяет переиспользовать порт сразу после рестарта (анти "Address already in use")
        isTcpNoDelay = true
        connectionLostTimeout = 0  // встроенная проверка отключена, зависшие соединения закрывает свой watchdog
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        if (LOG_ENABLED) println("[ESP-WS] ✓ Connected: ${conn.remoteSocketAddress}")
        lastMessageTime[conn] = System.currentTimeMillis()
        // Other open connections are only counted and logged here; closing them is left to the
        // watchdog.
        val stale = connections.count { it != conn && it.isOpen }
        if (stale > 0 && LOG_ENABLED) {
            println("[ESP-WS] Warning: $stale stale connection(s) still open, watchdog will clean up")
        }
        onEspConnected?.invoke()
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        if (LOG_ENABLED) println("[ESP-WS] ✗ Disconnected: ${conn.remoteSocketAddress}, code=$code, reason='$reason', remote=$remote")
        lastMessageTime.remove(conn)
        // сообщаем об отключении только если живых соединений не осталось
        val stillAlive = connections.any { it.isOpen && it != conn }
        if (!stillAlive) {
            if (LOG_ENABLED) println("[ESP-WS] No connections left")
            onEspDisconnected?.invoke()
        }
    }

    override fun onMessage(conn: WebSocket, bytes: ByteBuffer) {
        lastMessageTime[conn] = System.currentTimeMillis()
        // Copies from the buffer's current position to its limit, giving the callback its own
        // array.
        val data = ByteArray(bytes.remaining())
        bytes.get(data)
        onAudioReceived?.invoke(data)
    }

    // Обработчик для ТЕКСТОВЫХ сообщений
    override fun onMessage(conn: WebSocket, message: String) {
        lastMessageTime[conn] = System.currentTimeMillis()
        if (LOG_ENABLED) println("[ESP-WS] Text: $message")
    }

    override fun onWebsocketPing(conn: WebSocket?, f: Framedata?) {
        if (conn != null) lastMessageTime[conn] = System.currentTimeMillis()
        if (LOG_ENABLED && conn != null) println("[ESP-WS] PING from ${conn.remoteSocketAddress}")
        // Calling super keeps the library's default pong reply.
        super.onWebsocketPing(conn, f)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        if (conn != null) {
            if (LOG_ENABLED) println("[ESP-WS] Error ${conn.remoteSocketAddress}: ${ex.javaClass.simpleName}: ${ex.message}")
        } else {
            if (LOG_ENABLED) println("[ESP-WS] Server error: ${ex.javaClass.simpleName}: ${ex.message}")
        }
    }

    override fun onStart() {
        if (LOG_ENABLED) println("[ESP-WS] Server started on port ${address.port}")
        // watchdog -- дропаем зависшие соединения
        scheduler.scheduleAtFixedRate({
            val now = System.currentTimeMillis()
            for (conn in connections) {
                // Connections without an entry, such as ones already dropped, are skipped.
                val last = lastMessageTime[conn] ?: continue
                // The check runs every 15 s, so a connection last heard at t=0 is not closed at
                // t=45 s (45000 is not > 45000) but at t=60 s.
                if (conn.isOpen && now - last > STALE_TIMEOUT_MS) {
                    if (LOG_ENABLED) println("[ESP-WS] Watchdog: closing stale ${conn.remoteSocketAddress} (silent for ${(now - last)/1000}s)")
                    // Removing the entry first makes later ticks skip this connection even if the
                    // close has not finished yet.
                    lastMessageTime.remove(conn)
                    try { conn.close(1001, "stale") } catch (_: Exception) {}
                }
            }
        }, 15, 15, TimeUnit.SECONDS)
    }

    fun isEspConnected(): Boolean {
        return connections.any { it.isOpen }
    }

    fun sendAudio(pcm: ByteArray) {
        // берём самое свежее активное соединение
        val conn = connections.filter { it.isOpen }.maxByOrNull { lastMessageTime[it] ?: 0L } ?: return
        // бьём на фреймы по 8 КБ
        val frameSize = 8192
        try {
            var offset = 0
            // For example, 20000 bytes go out as frames of 8192, 8192 and 3616 bytes.
            while (offset < pcm.size) {
                val end = minOf(offset + frameSize, pcm.size)
                conn.send(pcm.sliceArray(offset until end))
                offset = end
            }
        } catch (e: Exception) {
            if (LOG_ENABLED) println("[ESP-WS] Send error: ${e.message}")
        }
    }
}

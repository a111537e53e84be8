/*
 * Bridges an ESP32 voice device to a realtime AI socket, gated by Vosk wake and stop words. Raw 16
 * kHz mono 16-bit PCM from the ESP callback always goes to a Vosk queue, and while ACTIVE also to
 * an OpenAI queue; audio placed on audioOutQueue is paced back to the ESP speaker.
 * startVoiceService wires the callbacks, starts daemon threads for detection, uplink, playback,
 * inactivity timeout, a stuck-playback watchdog and stats, then parks the calling thread. The
 * threads coordinate only through the top-level @Volatile flags, the three bounded queues and the
 * socket held in openAiWsRef. activateListening, deactivateListening, stopSpeaking and forceReset
 * move currentState, clear queues and detectors, and zero or restart the timestamps the timeout
 * thread reads; each deactivation swaps in a fresh socket.
 */
package org.example

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min
import kotlin.math.sqrt

import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.Header
import javazoom.jl.decoder.SampleBuffer

import unnamed.EspHomeServer

// ── Constants ────────────────────────────────────────────────────────────────
const val ESP_WS_PORT           = 8887
/**
 * Home Assistant label looked up at startup; if no entity carries it, loadAllControllableDevices
 * supplies the list instead.
 */
const val VOICE_LABEL           = "voice_control"
const val SILENCE_THRESHOLD_RMS = 50.0
/**
 * Extra wait after the last audio is sent, used by the player thread and after the goodbye chime,
 * so sound already buffered on the ESP can finish before state moves on.
 */
const val ESP_DRAIN_MS          = 300L

// ── State flags ───────────────────────────────────────────────────────────────
@Volatile var currentState      = SystemState.WAITING
@Volatile var isPlayingWakeSound = false   // ESP-WS: don't feed Vosk during wakeup
@Volatile var isEspPlaying      = false    // ESP-WS: audio is being streamed to ESP
/**
 * Read by the watchdog, which clears a stuck isEspPlaying only after more than 4000 ms with no
 * send.
 */
@Volatile var lastEspSendTime   = 0L       // ESP-WS: when the player last sent audio
/**
 * While true the timeout thread never deactivates; forceReset, activateListening,
 * deactivateListening and stopSpeaking all clear it.
 */
@Volatile var openAiProcessing       = false
/**
 * Epoch milliseconds; 0 in either timestamp means the inactivity countdown has not started, and
 * the timeout thread then never fires.
 */
@Volatile var lastUserSpeechTime     = 0L
@Volatile var lastAiSpeechTime       = 0L

// ── Audio queues ──────────────────────────────────────────────────────────────
val audioRawQueue = ArrayBlockingQueue<ByteArray>(300)   // ESP mic → Vosk
/**
 * All three queues are bounded, and onAudioReceived drops the oldest chunk when one is full, so
 * the consumers work on the freshest audio and the ESP callback never waits.
 */
val audioInQueue  = ArrayBlockingQueue<ByteArray>(500)   // ESP mic → OpenAI
val audioOutQueue = ArrayBlockingQueue<ByteArray>(1000)  // OpenAI audio → ESP speaker

// ── Services ──────────────────────────────────────────────────────────────────
lateinit var espServer:       EspHomeServer                  // WebSocket server for ESP
/**
 * Null between a close and the next connect; callers swap it with getAndSet so the instance being
 * replaced is the one that gets closed.
 */
val openAiWsRef = AtomicReference<RealtimeWebSocket?>(null)  // set in connectOpenAi()
lateinit var haClient:        HomeAssistantClient
lateinit var wakeWordDetector: WakeWordDetector
lateinit var stopWordDetector: WakeWordDetector
lateinit var speechDetector:   SpeechDetector

// ── Stats ─────────────────────────────────────────────────────────────────────
val audioChunksSent      = AtomicLong(0)
val audioResponseChunks  = AtomicLong(0)
var lastSendLog          = System.currentTimeMillis()
/**
 * '; '-joined device summary from loadHomeAssistantDevices, or its error text; filled once at
 * startup.
 */
var devicesContext       = ""
var lastAudioChunk: ShortArray? = null

// ── Debounce for "OpenAI WS dead" warning ────────────────────────────────────
@Volatile var lastWsDeadLogTime = 0L

// ── Resamplers ────────────────────────────────────────────────────────────────
val resampler16to24 = Resampler(16000, 24000)
/**
 * Both resamplers are shared across sessions and reset together by resetResamplers on every state
 * change.
 */
val resampler24to16 = Resampler(24000, 16000)

// ── Convenience accessor so the rest of the code can keep using openAiWs ──────
inline val openAiWs: RealtimeWebSocket? get() = openAiWsRef.get()

// ════════════════════════════════════════════════════════════════════
fun startVoiceService() {
    // Rewraps stdout and stderr as auto-flushing UTF-8 streams so the emoji and box characters in
    // log lines are encoded as UTF-8 whatever the platform default charset is.
    System.setOut(PrintStream(System.out, true, StandardCharsets.UTF_8))
    System.setErr(PrintStream(System.err, true, StandardCharsets.UTF_8))
    System.setProperty("file.encoding",       "UTF-8")
    System.setProperty("sun.stdout.encoding", "UTF-8")
    System.setProperty("sun.stderr.encoding", "UTF-8")
    System.setProperty("jna.encoding",        "UTF-8")

    if (LOG_ENABLED) println("=== Jarvis Voice Service ===")

    // Without the model no wake word can be detected, so startup stops before any server or thread
    // exists.
    if (!File(VOSK_MODEL_PATH).exists()) {
        if (LOG_ENABLED) println("[ERROR] Vosk model not found: $VOSK_MODEL_PATH")
        return
    }

    // All three detectors load the same model path; any failure aborts startup before the threads
    // that read these lateinit fields are started.
    try {
        wakeWordDetector = WakeWordDetector(VOSK_MODEL_PATH, START_WORDS)
        stopWordDetector = WakeWordDetector(VOSK_MODEL_PATH, STOP_WORDS)
        speechDetector   = SpeechDetector(VOSK_MODEL_PATH)
        if (LOG_ENABLED) println("[VOSK] ✓ Initialized | wake=$START_WORDS stop=$STOP_WORDS")
    } catch (e: Exception) {
        if (LOG_ENABLED) println("[ERROR] Vosk init: ${e.message}")
        return
    }

    // haClient must be set before loadHomeAssistantDevices, which reads it; the device summary is
    // computed once here and not refreshed.
    haClient       = HomeAssistantClient(HA_URL, HA_TOKEN)
    devicesContext = loadHomeAssistantDevices()

    // ESP32 server
    espServer = EspHomeServer(ESP_WS_PORT)
    // Callbacks are assigned before espServer.start() so they are in place before the server
    // starts.
    espServer.onEspConnected    = {
        if (LOG_ENABLED) println("[ESP] ✓ Connected")
    }
    // A lost ESP mid-session goes straight to WAITING via forceReset, which, unlike
    // deactivateListening, plays no goodbye sound and does not recycle the OpenAI socket.
    espServer.onEspDisconnected = {
        if (LOG_ENABLED) println("[ESP] ✗ Disconnected")
        if (currentState != SystemState.WAITING) {
            if (LOG_ENABLED) println("[ESP] Force reset → WAITING")
            forceReset()
        }
    }

    // Audio FROM ESP32 (mic raw PCM 16kHz mono 16-bit)
    espServer.onAudioReceived = { pcm ->
        if (!isEspPlaying && !isPlayingWakeSound) {
            // Feed Vosk for wake/stop word detection (any state)
            if (!audioRawQueue.offer(pcm)) { audioRawQueue.poll(); audioRawQueue.offer(pcm) }
            // Also feed OpenAI only in ACTIVE
            if (currentState == SystemState.ACTIVE) {
                // Mic audio is dropped entirely while the wake sound or a reply is playing, so the
                // device's own output is not fed to Vosk or OpenAI; both queues receive the same
                // array, so no consumer may modify it in place.
                if (!audioInQueue.offer(pcm)) { audioInQueue.poll(); audioInQueue.offer(pcm) }
            }
        }
    }

    // The server starts before connectOpenAi and the worker threads, so early mic chunks
    // accumulate in audioRawQueue (oldest dropped past 300) until the Vosk thread starts.
    espServer.start()
    if (LOG_ENABLED) println("[ESP-WS] Server listening on :$ESP_WS_PORT")

    // Blocks up to 5000 ms for the handshake; startup continues even on failure, and each
    // activation retries through ensureOpenAiConnected.
    connectOpenAi()

    // ── Thread 1: Vosk processor ──────────────────────────────────
    Thread {
        while (true) {
            try {
                // take() blocks until a chunk arrives, and currentState is read once per chunk to
                // pick the branch.
                val raw = audioRawQueue.take()
                when (currentState) {
                    SystemState.WAITING -> {
                        // Skip if wakeup sound is playing
                        if (isPlayingWakeSound || isEspPlaying) continue
                        // Quiet chunks never reach the wake detector: samples alternating +300 and
                        // −300 give RMS exactly 300 and pass, while ±299 gives 299 and is skipped.
                        val rms = calculateRms(raw)
                        if (rms < 300.0) continue
                        if (wakeWordDetector.processAudio(raw)) {
                            if (LOG_ENABLED) println("\n🔊 [WAKE] Detected! (RMS=${rms.toInt()})")
                            activateListening()
                        }
                    }
                    SystemState.ACTIVE -> {
                        if (isPlayingWakeSound || isEspPlaying) continue
                        // Recognised speech restarts only the user side of the inactivity
                        // countdown; the stop detector still gets the same chunk afterwards.
                        if (speechDetector.processAudio(raw)) {
                            lastUserSpeechTime = System.currentTimeMillis()
                        }
                        if (stopWordDetector.processAudio(raw)) {
                            if (LOG_ENABLED) println("\n🛑 [STOP] Stop word → deactivating")
                            stopSpeaking()
                        }
                    }
                    // Only chunks louder than RMS 600 are checked for the stop word here; &&
                    // short-circuits, so quieter chunks never reach stopWordDetector.
                    SystemState.SPEAKING -> {
                        if (isPlayingWakeSound) continue
                        val rms = calculateRms(raw)
                        if (rms > 600.0 && stopWordDetector.processAudio(raw)) {
                            if (LOG_ENABLED) println("\n🛑 [STOP] Stop word during SPEAKING (RMS=${rms.toInt()})")
                            stopSpeaking()
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors are logged and the loop moves to the next chunk, so one failing chunk
                // does not end wake detection.
                if (LOG_ENABLED) println("[ERROR vosk] ${e.message}")
            }
        }
    }.apply { isDaemon = true; name = "vosk-processor"; start() }

    // ── Thread 2: Audio → OpenAI ──────────────────────────────────
    Thread {
        while (true) {
            try {
                val chunk = audioInQueue.take()
                
                // Drop audio while the OpenAI socket is down (warning is rate-limited)
                val ws = openAiWs
                // ws was read once, so this check and sendAudio below use the same instance even
                // if a reconnect swaps openAiWsRef in between.
                if (ws == null || !ws.isOpen) {
                    val now = System.currentTimeMillis()
                    if (now - lastWsDeadLogTime > 3000) {
                        if (LOG_ENABLED) println("[WARN] OpenAI WS dead — dropping audio!")
                        lastWsDeadLogTime = now
                    }
                    continue
                }

                // Chunks queued while ACTIVE can be taken after a deactivation or once the wake
                // sound or playback has begun; those are discarded here.
                if (currentState != SystemState.ACTIVE) continue
                if (isPlayingWakeSound || isEspPlaying) continue
                
                // Each chunk is scaled by MIC_GAIN before sending, and the counter only counts
                // sends that sendAudio reports as successful.
                val sent = ws.sendAudio(amplifyPcm(chunk, MIC_GAIN))
                if (sent) {
                    audioChunksSent.incrementAndGet()
                }
            } catch (e: Exception) {
                if (LOG_ENABLED) println("[ERROR audio→OpenAI] ${e.message}")
            }
        }
    }.apply { isDaemon = true; name = "audio-to-openai"; start() }

    // ── Thread 3: Audio player (OpenAI → ESP) ─────────────────────
    Thread {
        if (LOG_ENABLED) println("[PLAYER] Started")
        while (true) {
            try {
                val pcm16k = audioOutQueue.take()
                // After a return to WAITING, buffers are discarded one by one; while the wake
                // sound plays, the whole backlog is cleared so no stale reply plays after the
                // chime.
                if (currentState == SystemState.WAITING) continue
                if (isPlayingWakeSound) { audioOutQueue.clear(); continue }

                // Setting the flag blocks mic input in onAudioReceived, stops the uplink thread
                // sending and pauses the timeout check until playback is judged finished below.
                if (!isEspPlaying) {
                    isEspPlaying = true
                    if (LOG_ENABLED) println("[PLAYER] ▶ Playback started")
                }

                // Apply SPEAKER_GAIN volume multiplier
                val pcm = amplifyPcm(pcm16k, SPEAKER_GAIN)
                
                // Send in smaller chunks (2KB ≈ 64ms at 16kHz)
                val SEND_CHUNK = 2048
                // Example: a 5000-byte buffer goes out as slices of 2048, 2048 and 904 bytes,
                // sleeping 64, 64 and 28 ms.
                var offset = 0
                while (offset < pcm.size) {
                    val end = min(offset + SEND_CHUNK, pcm.size)
                    val slice = pcm.copyOfRange(offset, end)
                    espServer.sendAudio(slice)
                    // Updated after every slice so the watchdog measures silence from the latest
                    // send, not from the start of the buffer.
                    lastEspSendTime = System.currentTimeMillis()
                    offset = end
                    // Real-time pacing — 32 bytes per ms at 16kHz, so the last short slice waits less
                    Thread.sleep((slice.size / 32L).coerceAtLeast(1))
                }

                // Playback done when queue empty and no more sends
                if (audioOutQueue.isEmpty()) {
                    // Short drain so the ESP32 finishes playing
                    Thread.sleep(ESP_DRAIN_MS)
                    // The second emptiness check lets a reply that resumes during the drain keep
                    // playing without toggling the flag; both timestamps are set to now so the
                    // inactivity countdown starts at the end of playback.
                    if (audioOutQueue.isEmpty()) {
                        isEspPlaying       = false
                        val now = System.currentTimeMillis()
                        lastAiSpeechTime   = now
                        lastUserSpeechTime = now
                        if (LOG_ENABLED) println("[PLAYER] ■ Playback done — mic unblocked, 4s countdown started")
                    }
                }
            } catch (e: Exception) {
                if (LOG_ENABLED) println("[ERROR player] ${e.message}")
                // Clearing the flag on error keeps mic input from staying blocked; the loop then
                // continues with the next queued buffer.
                isEspPlaying = false
            }
        }
    }.apply { isDaemon = true; name = "esp-player"; start() }

    // ── Thread 4: Inactivity timeout ─────────────────────────────
    Thread {
        while (true) {
            try {
                Thread.sleep(500)  // check every 500ms
                if (currentState != SystemState.ACTIVE) continue
                // Timestamps are zero from activateListening until its wake sound ends, and after
                // any deactivation, so no timeout can fire in those windows.
                if (lastUserSpeechTime == 0L || lastAiSpeechTime == 0L) continue
                if (openAiProcessing) continue
                if (isEspPlaying || isPlayingWakeSound) continue
                // Also ensure the output queue is drained
                if (!audioOutQueue.isEmpty()) continue
                val now = System.currentTimeMillis()
                val sinceUser = now - lastUserSpeechTime
                val sinceAI   = now - lastAiSpeechTime
                // Both gaps must exceed INACTIVITY_TIMEOUT_MS, so recent user speech or a recent
                // end of playback alone keeps the session open; with the 500 ms poll, deactivation
                // happens up to about 500 ms after the limit passes.
                if (sinceUser > INACTIVITY_TIMEOUT_MS && sinceAI > INACTIVITY_TIMEOUT_MS) {
                    if (LOG_ENABLED) println("\n⏱️ [TIMEOUT] Inactive: user=${sinceUser}ms ai=${sinceAI}ms → sleep")
                    // deactivateListening sets WAITING at once, so later iterations stop at the
                    // state check.
                    deactivateListening()
                }
            } catch (e: Exception) {
                if (LOG_ENABLED) println("[TIMEOUT ERR] ${e.message}")
            }
        }
    }.apply { isDaemon = true; name = "timeout-checker"; start() }

    // Watchdog — if isEspPlaying is stuck with an empty queue, force reset
    Thread {
        while (true) {
            try {
                Thread.sleep(4000)
                // If the player thread dies between chunks, or an exception skips its idle path,
                // isEspPlaying could stay true. That would block mic input and the timeout
                // forever. Here it is cleared once the queue is empty and nothing was sent for 4 s.
                if (isEspPlaying && audioOutQueue.isEmpty() && System.currentTimeMillis() - lastEspSendTime > 4000) {
                    if (LOG_ENABLED) println("[WATCHDOG] isEspPlaying stuck with empty queue — force reset")
                    isEspPlaying       = false
                    val now = System.currentTimeMillis()
                    lastAiSpeechTime   = now
                    lastUserSpeechTime = now
                }
            } catch (e: Exception) {
                if (LOG_ENABLED) println("[WATCHDOG ERR] ${e.message}")
            }
        }
    }.apply { isDaemon = true; name = "watchdog"; start() }

    // ── Thread 5: Stats ───────────────────────────────────────────
    Thread {
        while (true) {
            // Every 20 s one line is printed with state, connection status, flags, the sent count
            // and queue depths; it only reads shared state.
            Thread.sleep(20000)
            val ws  = openAiWs
            if (LOG_ENABLED) println(buildString {
                append("[STATS] state=$currentState | ")
                append("esp=${if (espServer.isEspConnected()) "✓" else "✗"} | ")
                append("ws=${if (ws?.isOpen == true) "✓" else "✗"} | ")
                append("espPlaying=$isEspPlaying | ")
                append("aiProc=$openAiProcessing | ")
                append("sent=${audioChunksSent.get()} | ")
                append("qRaw=${audioRawQueue.size} | qIn=${audioInQueue.size} | qOut=${audioOutQueue.size}")
            })
        }
    }.apply { isDaemon = true; name = "stats"; start() }

    if (LOG_ENABLED) println("\n✓ Ready | Wake: ${START_WORDS.joinToString()} | Stop: ${STOP_WORDS.joinToString()} | Gain: ${MIC_GAIN}x\n")

    // On JVM exit the detectors, the ESP server and whatever socket openAiWs holds at that moment
    // are closed.
    Runtime.getRuntime().addShutdownHook(Thread {
        if (LOG_ENABLED) println("\n[SHUTDOWN]")
        wakeWordDetector.close()
        stopWordDetector.close()
        speechDetector.close()
        espServer.stop()
        openAiWs?.close()
    })

    // Every worker is a daemon thread and does not keep the JVM alive, so this endless loop keeps
    // startVoiceService from returning and the process running.
    while (true) Thread.sleep(1000)
}

// ════════════════════════════════════════════════════════════════════
// WS lifecycle
// ════════════════════════════════════════════════════════════════════

fun connectOpenAi(waitMs: Long = 5000) {
    val ws = RealtimeWebSocket()
    // The socket is published before connect(), so other threads see it at once; until isOpen
    // turns true the uplink thread drops audio rather than sending into it.
    openAiWsRef.set(ws)
    ws.connect()
    val deadline = System.currentTimeMillis() + waitMs
    // Polls every 50 ms until open or waitMs elapses; a timeout only logs, so callers check isOpen
    // themselves.
    while (!ws.isOpen && System.currentTimeMillis() < deadline) Thread.sleep(50)
    if (ws.isOpen) {
        if (LOG_ENABLED) println("[WS] ✓ Connected to OpenAI")
    } else {
        if (LOG_ENABLED) println("[WS] ⚠ Could not connect to OpenAI within ${waitMs}ms")
    }
}

/**
 * Runs close and reconnect on its own daemon thread so the caller is not blocked for the 300 ms
 * pause plus up to 5000 ms of handshake.
 */
fun reconnectOpenAi() {
    // Replaces the WS object in the AtomicReference — other threads picking it up
    // after this point see the new instance.
    Thread {
        try {
            // Detaching first makes readers see null instead of the closing socket.
            openAiWsRef.getAndSet(null)?.close()
            Thread.sleep(300)
            connectOpenAi()
        } catch (e: Exception) {
            if (LOG_ENABLED) println("[WS ERROR] Reconnect failed: ${e.message}")
        }
    }.apply { isDaemon = true; name = "openai-reconnect"; start() }
}

// Make sure the OpenAI socket is alive on activation, reconnecting if needed
fun ensureOpenAiConnected(): Boolean {
    val ws = openAiWs
    // An open socket is reused; otherwise the old one is detached and closed and a new connect
    // waits at most 3000 ms, delaying the caller by up to about 3.2 s.
    if (ws != null && ws.isOpen) return true
    if (LOG_ENABLED) println("[WS] Dead on activation — reconnecting...")
    openAiWsRef.getAndSet(null)?.close()
    Thread.sleep(200)
    connectOpenAi(3000)
    // Re-reads the reference, since another thread may have swapped it during the wait;
    // activateListening only logs a false result and still plays the chime.
    return openAiWs?.isOpen == true
}

// ════════════════════════════════════════════════════════════════════
// State helpers
// ════════════════════════════════════════════════════════════════════

fun resetDetectors() {
    wakeWordDetector.reset()
    stopWordDetector.reset()
    speechDetector.reset()
    // Clearing audioRawQueue with the recognizers drops chunks that were queued before the reset.
    audioRawQueue.clear()
}

fun resetResamplers() {
    resampler16to24.reset()
    resampler24to16.reset()
    lastAudioSample = 0
}

/**
 * Synchronous reset with no socket work and no sound: flags, timestamps, queues, detectors and
 * resamplers all return to the WAITING baseline.
 */
fun forceReset() {
    currentState       = SystemState.WAITING
    isPlayingWakeSound = false
    isEspPlaying       = false
    openAiProcessing   = false
    lastUserSpeechTime = 0
    lastAiSpeechTime   = 0
    audioRawQueue.clear(); audioInQueue.clear(); audioOutQueue.clear()
    resetDetectors(); resetResamplers()
    if (LOG_ENABLED) println("[STATE] → WAITING (force reset)")
}

/**
 * Runs on the Vosk thread right after a wake word, so only quick state changes happen here; the
 * socket check and the chime run on a separate thread.
 */
fun activateListening() {
    // The wake-sound flag stays set until the finally below, so mic audio is ignored and the
    // player clears its queue for the whole socket check plus chime.
    isPlayingWakeSound = true
    currentState       = SystemState.ACTIVE
    openAiProcessing   = false
    // Zeroed timestamps keep the timeout thread idle until the finally block restarts them.
    lastUserSpeechTime = 0; lastAiSpeechTime = 0
    audioRawQueue.clear(); audioInQueue.clear(); audioOutQueue.clear()
    resetDetectors(); resetResamplers()
    if (LOG_ENABLED) println("[STATE] → ACTIVE (playing wakeup sound...)")

    Thread {
        try {
            // Verify WS alive before playing sound
            val wsAlive = ensureOpenAiConnected()
            if (!wsAlive && LOG_ENABLED) println("[WS] ⚠ OpenAI still dead after reconnect — user will hear nothing")
            playSoundSync("wakeup.mp3")
        } finally {
            // finally runs even if the socket check or the sound throws, so isPlayingWakeSound is
            // always cleared; detectors are reset again to drop anything recognised before the
            // chime ended.
            resetDetectors()
            isPlayingWakeSound = false
            lastUserSpeechTime = System.currentTimeMillis()
            lastAiSpeechTime   = System.currentTimeMillis()
            if (LOG_ENABLED) println("[STATE] ✓ ACTIVE — listening (4s countdown started)")
        }
    }.apply { isDaemon = true; name = "wakeup-sound"; start() }
}

/**
 * Sets WAITING synchronously so the Vosk thread switches to wake detection at once; socket
 * recycling and the goodbye chime happen on a background thread.
 */
fun deactivateListening() {
    if (LOG_ENABLED) println("[STATE] → Deactivating...")
    currentState       = SystemState.WAITING
    isPlayingWakeSound = false
    isEspPlaying       = false
    openAiProcessing   = false
    lastUserSpeechTime = 0; lastAiSpeechTime = 0
    audioRawQueue.clear(); audioInQueue.clear(); audioOutQueue.clear()
    resetDetectors(); resetResamplers()

    Thread {
        // Recreate the WS so the next activation starts with a clean session.
        try {
            // The old socket is detached and closed, then 300 ms pass before the replacement is
            // created, so later reads of the reference see null meanwhile.
            openAiWsRef.getAndSet(null)?.close()
            Thread.sleep(300)
            val newWs = RealtimeWebSocket()
            // A socket that a wake word opened meanwhile is closed, not left behind.
            openAiWsRef.getAndSet(newWs)?.close()
            newWs.connect()
            // Give it time to handshake before continuing
            var retries = 50
            // Waits up to 50 × 100 ms = 5 s for the handshake; failure is only logged, and the
            // next activation retries via ensureOpenAiConnected.
            while (!newWs.isOpen && retries-- > 0) Thread.sleep(100)
            if (LOG_ENABLED) println("[WS] ${if (newWs.isOpen) "✓ Reconnected" else "⚠ Reconnect failed"}")
        } catch (e: Exception) {
            if (LOG_ENABLED) println("[WS ERR] ${e.message}")
        }

        // A wake word during the reconnect makes the state ACTIVE again; the goodbye chime is then
        // skipped so it does not play over the new session.
        if (currentState != SystemState.WAITING) {
            if (LOG_ENABLED) println("[STATE] Deactivate aborted — state changed to $currentState")
            return@Thread
        }

        // No flag blocks the mic during this chime, so after it and the drain wait the detectors
        // and raw queue are reset to discard whatever the mic picked up of it.
        playSoundSync("wakedown.mp3")
        Thread.sleep(ESP_DRAIN_MS)
        resetDetectors()
        // The state is checked again because a wake word may have arrived while the chime played.
        if (currentState == SystemState.WAITING) {
            if (LOG_ENABLED) println("[STATE] ✓ WAITING — ready for wake word")
        }
    }.apply { isDaemon = true; name = "deactivate"; start() }
}

/**
 * Called from the Vosk thread on a stop word in ACTIVE or SPEAKING; pending reply audio is dropped
 * and playback flags cleared before the full deactivation, which clears them again.
 */
fun stopSpeaking() {
    audioOutQueue.clear()
    isEspPlaying     = false
    openAiProcessing = false
    deactivateListening()
}

// ════════════════════════════════════════════════════════════════════
// Audio utilities
// ════════════════════════════════════════════════════════════════════

/** Scale 16-bit little-endian PCM by [gain], clamping to the 16-bit range. */
fun amplifyPcm(pcm: ByteArray, gain: Float): ByteArray {
    // Gain 1 and buffers under 2 bytes return the input array itself, not a copy. Example: sample
    // 20000 at gain 2.0 gives 40000, clamped to 32767; a 5-byte input yields 4 bytes.
    if (gain == 1f || pcm.size < 2) return pcm
    val s = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
    return ShortArray(s.size) { i -> (s[i] * gain).toInt().coerceIn(-32768, 32767).toShort() }
        .let { ByteArray(it.size * 2).also { b -> ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(it) } }
}

fun amplifyMic(pcm: ByteArray, gain: Float) = amplifyPcm(pcm, gain)

/**
 * Scales by SPEAKER_GAIN through amplifyPcm, so the same clamping and same-array rule for gain 1
 * apply.
 */
fun applyVolume(pcm: ByteArray) = amplifyPcm(pcm, SPEAKER_GAIN)

fun calculateRms(pcm: ByteArray): Double {
    // A trailing odd byte is ignored. Example: samples 300 and −300 give sum 180000, mean 90000,
    // sqrt 300, which the Vosk thread compares with its 300 and 600 thresholds.
    if (pcm.size < 2) return 0.0
    val s = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
    var sum = 0.0
    for (v in s) sum += v.toDouble() * v
    return sqrt(sum / s.size)
}

// ════════════════════════════════════════════════════════════════════
// MP3 / sound playback
// ════════════════════════════════════════════════════════════════════

/** Play MP3 from resources as PCM stream to ESP32 (wake/stop sounds). */
fun playSoundSync(filename: String) {
    try {
        if (LOG_ENABLED) println("[SOUND] Loading $filename...")
        // Loads from the classpath through an anonymous object's class loader; a missing resource
        // only logs and returns, and callers carry on as if the sound had played.
        val stream = object {}.javaClass.classLoader.getResourceAsStream(filename)
        if (stream == null) {
            if (LOG_ENABLED) println("[SOUND] ✗ Not found: $filename")
            return
        }
        val bitstream = Bitstream(stream)
        val decoder   = Decoder()
        val pcmOut    = ByteArrayOutputStream()
        // These defaults stand only when the stream has no frames; otherwise the first frame's
        // header fixes rate and channel count for the whole file.
        var sampleRate = 16000
        var channels   = 1

        var frame = 0
        while (true) {
            val header = bitstream.readFrame() ?: break
            if (frame == 0) {
                sampleRate = header.frequency()
                channels   = if (header.mode() == Header.SINGLE_CHANNEL) 1 else 2
                if (LOG_ENABLED) println("[SOUND] MP3: ${sampleRate}Hz ${channels}ch")
            }
            // Each decoded short is written low byte first, giving the little-endian layout every
            // other function here expects.
            val buf = decoder.decodeFrame(header, bitstream) as SampleBuffer
            val len = buf.bufferLength
            for (i in 0 until len) { 
                val s = buf.buffer[i]
                pcmOut.write(s.toInt() and 0xFF)
                pcmOut.write((s.toInt() shr 8) and 0xFF)
            }
            bitstream.closeFrame()
            frame++
        }
        bitstream.close()
        stream.close()

        // The decoded PCM becomes 16 kHz mono and is scaled by SPEAKER_GAIN before sending; a 44.1
        // kHz stereo file goes through both conversions.
        var pcm = pcmOut.toByteArray()

        // Stereo to mono if needed
        if (channels == 2) pcm = stereoToMono(pcm)

        // Resample to 16kHz if needed
        if (sampleRate != 16000) pcm = resampleAudio(pcm, sampleRate, 16000)
        
        // Apply gain
        pcm = amplifyPcm(pcm, SPEAKER_GAIN)

        if (LOG_ENABLED) println("[SOUND] PCM: ${pcm.size} bytes @ 16kHz mono")

        // Send to ESP in 4 KB chunks with 128ms pacing (real-time rate for 16kHz)
        val chunkSize = 4096
        // Each full 4096-byte chunk sleeps 128 ms, so the call blocks for about the sound's
        // length: 32000 bytes go out as 8 chunks sleeping 7 × 128 + 104 = 1000 ms.
        var offset = 0; var count = 0
        while (offset < pcm.size) {
            val end   = min(offset + chunkSize, pcm.size)
            val chunk = pcm.copyOfRange(offset, end)
            espServer.sendAudio(chunk)
            count++; offset = end
            Thread.sleep((chunk.size / 32L).coerceAtLeast(1))
        }
        if (LOG_ENABLED) println("[SOUND] ✓ Sent $filename ($count chunks)")

    } catch (e: Exception) {
        // Any decode or send error is logged with a stack trace and swallowed, so callers' finally
        // blocks and later steps still run.
        if (LOG_ENABLED) println("[SOUND ERR] $filename: ${e.message}")
        e.printStackTrace()
    }
}

/**
 * Multiplies each sample by factor with clamping; the output keeps the input's length, so with an
 * odd length the final byte stays 0.
 */
fun attenuate(pcm: ByteArray, factor: Float): ByteArray {
    val buf = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
    val out = ByteArray(pcm.size)
    val outBuf = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
    while (buf.remaining() >= 2) {
        val s = (buf.short * factor).toInt().coerceIn(-32768, 32767).toShort()
        outBuf.putShort(s)
    }
    return out
}

/**
 * Duplicates each sample into left and right, giving interleaved frames twice the input size;
 * sample 1000 becomes 1000, 1000.
 */
fun monoToStereo(mono: ByteArray): ByteArray {
    val buf  = ByteBuffer.wrap(mono).order(ByteOrder.LITTLE_ENDIAN)
    val out  = ByteBuffer.allocate(mono.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    while (buf.remaining() >= 2) {
        val s = buf.short
        out.putShort(s); out.putShort(s)
    }
    return out.array()
}

// ════════════════════════════════════════════════════════════════════
// Home Assistant
// ════════════════════════════════════════════════════════════════════

fun loadHomeAssistantDevices(): String {
    // Entries look like 'Kitchen (light.kitchen, state=on)' joined by '; '; labelled entities are
    // used when any exist, otherwise all controllable ones.
    if (LOG_ENABLED) println("[HA] Loading devices (label=$VOICE_LABEL)...")
    return try {
        val devices = haClient.getEntitiesByLabel(VOICE_LABEL)
        if (devices.size() == 0) {
            if (LOG_ENABLED) println("[HA] No labeled devices, loading all controllable...")
            loadAllControllableDevices()
        } else {
            val list = mutableListOf<String>()
            for (el in devices) {
                val e   = el.asJsonObject
                // Entities without entity_id are skipped; a missing friendly_name falls back to
                // the id and a missing state to 'unknown'.
                val eid = e.get("entity_id")?.asString ?: continue
                val name = e.get("attributes")?.asJsonObject?.get("friendly_name")?.asString ?: eid
                val st   = e.get("state")?.asString ?: "unknown"
                list.add("$name ($eid, state=$st)")
            }
            if (LOG_ENABLED) println("[HA] ✓ ${list.size} devices with label '$VOICE_LABEL'")
            list.joinToString("; ")
        }
    } catch (e: Exception) {
        // Any failure yields the fixed text 'Error loading devices' instead of throwing, so
        // startup continues with that as the device context.
        if (LOG_ENABLED) println("[HA] Error: ${e.message}")
        "Error loading devices"
    }
}

/**
 * Keeps only entities whose id starts with one of six domain prefixes, so light.hall is listed and
 * sensor.temp skipped, formatted as in loadHomeAssistantDevices; errors give the same fixed text.
 */
fun loadAllControllableDevices(): String = try {
    val all  = haClient.getAllEntities()
    val list = mutableListOf<String>()
    for (el in all) {
        val e   = el.asJsonObject
        val eid = e.get("entity_id")?.asString ?: continue
        if (!listOf("light.", "switch.", "climate.", "cover.", "fan.", "media_player.").any { eid.startsWith(it) }) continue
        val name = e.get("attributes")?.asJsonObject?.get("friendly_name")?.asString ?: eid
        val st   = e.get("state")?.asString ?: "unknown"
        list.add("$name ($eid, state=$st)")
    }
    if (LOG_ENABLED) println("[HA] ${list.size} controllable devices")
    list.joinToString("; ")
} catch (e: Exception) {
    if (LOG_ENABLED) println("[HA] Error: ${e.message}")
    "Error loading devices"
}

/*
 * Runs an unrestricted Vosk recognizer on 16 kHz audio chunks and reports whether any words were
 * heard, stamping lastSpeechTime on each hit. Call processAudio for each chunk, reset between
 * sessions and close once at the end.
 */
package org.example

import com.google.gson.JsonParser
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model
import org.vosk.Recognizer

class SpeechDetector(modelPath: String) {
    private val model: Model
    private val recognizer: Recognizer

    /**
     * Volatile so readers on other threads see the latest stamp; 0 means nothing has been heard
     * since creation or reset.
     */
    @Volatile
    var lastSpeechTime: Long = 0

    init {
        LibVosk.setLogLevel(LogLevel.WARNINGS)
        model = Model(modelPath)
        recognizer = Recognizer(model, 16000f)
        if (LOG_ENABLED) println("[SPEECH] Detector initialized")
    }

    fun processAudio(audioData: ByteArray): Boolean {
        return try {
            val accepted = recognizer.acceptWaveForm(audioData, audioData.size)

            // True means an utterance ended and its final text is ready; otherwise the growing
            // partial text is checked, so speech counts before the utterance ends.
            if (accepted) {
                val resultJson = recognizer.result
                val text = JsonParser.parseString(resultJson).asJsonObject.get("text")?.asString ?: ""
                if (text.trim().isNotEmpty()) {
                    lastSpeechTime = System.currentTimeMillis()
                    if (LOG_ENABLED) println("[SPEECH] Detected (final): '$text'")
                    true
                } else false
            } else {
                val partialJson = recognizer.partialResult
                val partial = JsonParser.parseString(partialJson).asJsonObject.get("partial")?.asString ?: ""
                if (partial.trim().isNotEmpty()) {
                    lastSpeechTime = System.currentTimeMillis()
                    true
                } else false
            }
        } catch (e: Exception) {
            if (LOG_ENABLED) println("[SPEECH ERROR] ${e.message}")
            false
        }
    }

    fun reset() {
        recognizer.reset()
        lastSpeechTime = 0
    }

    fun close() {
        recognizer.close()
        model.close()
    }
}

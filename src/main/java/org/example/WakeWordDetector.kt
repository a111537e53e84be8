/*
 * Watches 16 kHz audio chunks for the configured keywords using a Vosk recognizer limited to a
 * grammar of those keywords plus [unknown]. For each chunk the partial text is checked first, then
 * the final text, and a match is reported at most once per two-second cooldown. Matching ignores
 * case, ё versus е, and spacing.
 */
package org.example

import com.google.gson.JsonParser
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model
import org.vosk.Recognizer

class WakeWordDetector(
    modelPath: String,
    private val keywords: List<String>
) {
    private val model: Model
    private val recognizer: Recognizer
    private var lastDetectionTime: Long = 0
    private val DETECTION_COOLDOWN_MS = 2000L

    init {
        // Логи VOSK: только предупреждения и ошибки
        LibVosk.setLogLevel(LogLevel.WARNINGS)

        model = Model(modelPath)

        // Builds a JSON list: keywords alpha and beta give ["alpha", "beta", "[unknown]"], so
        // other speech is reported as [unknown].
        val grammar = keywords.joinToString("\", \"", "[\"", "\", \"[unknown]\"]")
        recognizer = Recognizer(model, 16000f, grammar)

        if (LOG_ENABLED) println("[VOSK] Model loaded from: $modelPath")
        if (LOG_ENABLED) println("[VOSK] Grammar: $grammar")
        if (LOG_ENABLED) println("[VOSK] Listening for keywords: ${keywords.joinToString(", ")}")
    }
    
    fun processAudio(audioData: ByteArray): Boolean {
        try {
            val currentTime = System.currentTimeMillis()

            // Проверка cooldown
            if (currentTime - lastDetectionTime < DETECTION_COOLDOWN_MS) {
                // Все равно обрабатываем, но не возвращаем true
                val accepted = recognizer.acceptWaveForm(audioData, audioData.size)
                // A finished utterance's text is read and discarded, so words heard during
                // cooldown are never matched.
                if (accepted) {
                    recognizer.result
                }
                return false
            }

            val accepted = recognizer.acceptWaveForm(audioData, audioData.size)

            // Сначала проверяем PARTIAL результат
            val partialJson = recognizer.partialResult
            val partialText = JsonParser.parseString(partialJson).asJsonObject.get("partial")?.asString ?: ""
            
            // Partial text is checked first so a keyword is reported mid-utterance, without
            // waiting for a pause.
            if (checkKeywords(partialText)) {
                lastDetectionTime = currentTime
                if (LOG_ENABLED) println("[VOSK] ✓ Detected in partial: '$partialText'")
                
                // The final text is read and dropped because the match has already been reported.
                if (accepted) {
                    recognizer.result // дренируем результат
                }
                
                return true
            }

            if (accepted) {
                val resultJson = recognizer.result
                val text = JsonParser.parseString(resultJson).asJsonObject.get("text")?.asString ?: ""

                if (checkKeywords(text)) {
                    lastDetectionTime = currentTime
                    if (LOG_ENABLED) println("[VOSK] ✓ Detected in final: '$text'")
                    return true
                }
            }
            
            return false
        } catch (e: Exception) {
            // Any failure, including malformed JSON, counts as no detection and leaves the
            // cooldown unchanged.
            if (LOG_ENABLED) println("[VOSK ERROR] ${e.message}")
            return false
        }
    }

    /**
     * Both sides are trimmed and lowercased, with ё turned into е; only the text has whitespace
     * runs collapsed.
     */
    private fun checkKeywords(text: String): Boolean {
        if (text.isEmpty()) return false

        val normalized = text.trim().lowercase()
            .replace(Regex("\\s+"), " ")
            .replace("ё", "е")  // Нормализуем ё → е во входном тексте

        return keywords.any { keyword ->
            val keywordNormalized = keyword.trim().lowercase().replace("ё", "е")

            // Проверка 1: Точное содержание
            if (normalized.contains(keywordNormalized)) return@any true

            // Проверка 2: Без пробелов
            val textClean = normalized.replace(" ", "")
            val keywordClean = keywordNormalized.replace(" ", "")
            // Ignores spacing: hey bot matches heybot, and heybot matches hey bot.
            if (textClean.contains(keywordClean)) return@any true

            // Проверка 3: Последовательность слов
            val words = normalized.split(" ")
            val keywordWords = keywordNormalized.split(" ")
            if (keywordWords.size > 1) {
                // The range is empty when the text has fewer words than the keyword; e.g. 1 word
                // against 2 gives 0..-1.
                for (i in 0..words.size - keywordWords.size) {
                    if (words.subList(i, i + keywordWords.size).joinToString(" ") == keywordNormalized) {
                        return@any true
                    }
                }
            }

            false
        }
    }

    fun reset() {
        recognizer.reset()
        // Stamping the current time blocks detections for two seconds after reset.
        lastDetectionTime = System.currentTimeMillis()
    }

    fun close() {
        recognizer.close()
        model.close()
    }
}

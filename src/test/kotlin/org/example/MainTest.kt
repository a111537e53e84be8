/*
 * Runs main in a separate JVM with chosen environment variables and checks what it prints at
 * start-up.
 */
package org.example

import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MainTest {
    private fun runMain(env: Map<String, String>): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val pb = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "org.example.MainKt").redirectErrorStream(true)
        // The keys are removed first, so each test sees only the variables it gives and none from
        // the shell running it.
        pb.environment().apply { remove("OPENAI_KEY"); remove("HA_TOKEN"); putAll(env) }
        val p = pb.start()
        // Reading all output before waitFor keeps the child process from blocking on a full pipe.
        val out = p.inputStream.bufferedReader().readText()
        assertTrue(p.waitFor(30, TimeUnit.SECONDS))
        return out
    }

    @Test
    fun `start needs OPENAI_KEY`() {
        assertTrue(runMain(emptyMap()).contains("[CONFIG] OPENAI_KEY is required"))
    }

    @Test
    fun `start prints the configuration and stops without a Vosk model`() {
        val out = runMain(mapOf("OPENAI_KEY" to "k", "HA_TOKEN" to "t", "LOG_ENABLED" to "true",
            "WAKE_WORDS" to " a , b ", "VOSK_MODEL_PATH" to "no-such-model"))
        val lines = out.lines()
        assertTrue(lines[0].startsWith("[CONFIG] model=gpt-realtime-mini"), out)
        // Each wake word is trimmed: " a , b " becomes [a, b].
        assertEquals("[CONFIG] wake=[a, b] stop=$STOP_WORDS", lines[1])
        assertTrue(out.contains("[ERROR] Vosk model not found: no-such-model"), out)
    }
}

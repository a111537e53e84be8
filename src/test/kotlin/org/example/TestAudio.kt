package org.example

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.sound.sampled.AudioSystem

/**
 * Relative to the working directory, as are the stubs/audio paths.
 */
const val STUB_MODEL = "stubs/vosk-model"

/** A recording of stubs/audio as 16 kHz mono 16-bit PCM. */
fun wav(name: String): ByteArray = AudioSystem.getAudioInputStream(File("stubs/audio/$name.wav")).use { it.readAllBytes() }

/** The parts joined and cut into 1024-byte chunks, as the ESP32 sends them. */
fun chunks(vararg parts: ByteArray): List<ByteArray> =
    parts.reduce { a, b -> a + b }.let { all -> (all.indices step 1024).map { all.copyOfRange(it, minOf(it + 1024, all.size)) } }

fun pcm(samples: List<Int>): ByteArray =
    ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it.toShort()) } }.array()

fun samples(pcm: ByteArray): List<Int> =
    ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().let { b -> List(b.remaining()) { b.get(it).toInt() } }

/*
 * Sets global settings with defaults and overwrites them from environment variables in loadConfig.
 * main calls loadConfig before startVoiceService, so these values are filled in by then.
 */
package org.example

// Переменные, которые будут заполнены из env
var OPEN_AI_KEY = ""
var HA_URL = "http://homeassistant.local:8123"
var HA_TOKEN = ""
var MODEL = "gpt-realtime-mini"
var OPENAI_URL = "wss://api.openai.com/v1/realtime"
var LOG_ENABLED = false

var START_WORDS = listOf("джарвис", "жарвис", "слушай жарвис", "эй жарвис", "эй джарвис", "цифровой ра", "эй ты", "эйты", "ейты")
var STOP_WORDS = listOf("хвати", "стоп", "стоб", "останови")

var MIC_GAIN = 1.5f
var SPEAKER_GAIN = 1.5f

/**
 * MODELS_DIR is read once, when this file's globals are initialized, as a JVM system property
 * rather than an environment variable. VOSK_MODEL_PATH replaces the whole path.
 */
var VOSK_MODEL_PATH = (System.getProperty("MODELS_DIR", "models")) + "/vosk-model-small-ru-0.22"

var INACTIVITY_TIMEOUT_MS = 4000L

fun loadConfig() {
    // If either required variable is unset, this throws before any other setting changes.
    OPEN_AI_KEY = System.getenv("OPENAI_KEY") ?: throw IllegalStateException("[CONFIG] OPENAI_KEY is required")
    HA_TOKEN = System.getenv("HA_TOKEN") ?: throw IllegalStateException("[CONFIG] HA_TOKEN is required")
    
    HA_URL = System.getenv("HA_URL") ?: HA_URL
    MODEL = System.getenv("MODEL") ?: MODEL
    OPENAI_URL = System.getenv("OPENAI_URL") ?: OPENAI_URL
    // toBoolean gives true only for "true" in any letter case. Any other set value gives false,
    // not the default.
    LOG_ENABLED = System.getenv("LOG_ENABLED")?.toBoolean() ?: LOG_ENABLED
    
    // Text that isn't a number throws NumberFormatException from toFloat.
    SPEAKER_GAIN = System.getenv("SPEAKER_GAIN")?.toFloat() ?: SPEAKER_GAIN
    MIC_GAIN = System.getenv("MIC_GAIN")?.toFloat() ?: MIC_GAIN
    
    VOSK_MODEL_PATH = System.getenv("VOSK_MODEL_PATH") ?: VOSK_MODEL_PATH
    
    // Таймаут задан в секундах, переведем в мс
    val tSec = System.getenv("INACTIVITY_TIMEOUT")?.toLong()
    // For example, INACTIVITY_TIMEOUT=5 gives 5000 ms.
    if (tSec != null) INACTIVITY_TIMEOUT_MS = tSec * 1000

    // Загрузка слов из переменных окружения (разделяем запятой если надо)
    System.getenv("WAKE_WORDS")?.let { if (it.isNotBlank()) START_WORDS = it.split(",").map { w -> w.trim() } }
    System.getenv("STOP_WORDS")?.let { if (it.isNotBlank()) STOP_WORDS = it.split(",").map { w -> w.trim() } }

    println("[CONFIG] model=$MODEL gain=spk:$SPEAKER_GAIN mic:$MIC_GAIN vosk=$VOSK_MODEL_PATH")
    println("[CONFIG] wake=$START_WORDS stop=$STOP_WORDS")
}

fun main() {
    loadConfig()
    startVoiceService()
}

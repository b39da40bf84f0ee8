/*
 * Declares a recording library that exposes its contents as a state flow and changes them through
 * suspend operations. Helper functions recover metadata from file names. Names shaped "<radio> -
 * yyyy-MM-dd HH-mm-ss.<ext>" yield a radio name and a timestamp through one pattern, and other
 * names fall back to the name without its extension. requireValidTrim throws
 * IllegalArgumentException through require when a trim range is out of bounds.
 */
package br.com.drabemex.app.recording

import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow

interface RecordingLibraryRepository {
    val state: StateFlow<RecordingLibraryState>

    suspend fun initialize()

    suspend fun refresh()

    suspend fun rename(recording: RecordingItem, title: String)

    suspend fun delete(recording: RecordingItem)

    suspend fun trim(recording: RecordingItem, startMs: Long, endMs: Long)
}

internal fun requireValidTrim(durationMs: Long, startMs: Long, endMs: Long) {
    require(startMs >= 0) { "O início do recorte não pode ser negativo." }
    require(endMs > startMs) { "O fim precisa ser depois do início." }
    require(endMs <= durationMs) { "O fim ultrapassa a duração da gravação." }
    // Requires at least 2000 ms: start 1000 and end 2500 fail here even though the other checks
    // pass.
    require(endMs - startMs >= MIN_TRIM_DURATION_MS) {
        "Escolha pelo menos 2 segundos para o recorte."
    }
}

private const val MIN_TRIM_DURATION_MS = 2_000L

private val RECORDING_NAME_PATTERN =
    Regex("^(.+) - (\\d{4}-\\d{2}-\\d{2} \\d{2}-\\d{2}-\\d{2})\\.([^.]+)$")

/**
 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Strict parsing
 * rejects a value like month 13 instead of rolling it over.
 */
private val RECORDING_DATE_FORMAT = object : ThreadLocal<SimpleDateFormat>() {
    override fun initialValue(): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.forLanguageTag("pt-BR"))
            .apply { isLenient = false }
}

internal fun recordingRadioName(displayName: String): String =
    RECORDING_NAME_PATTERN.matchEntire(displayName)?.groupValues?.get(1)?.trim()
        ?.ifBlank { null }
        ?: displayName.substringBeforeLast('.').ifBlank { "Top Radios" }

/**
 * Gives null when the name doesn't match or the date is rejected, because runCatching swallows
 * parse errors.
 */
internal fun recordingTimestamp(displayName: String): Long? =
    RECORDING_NAME_PATTERN.matchEntire(displayName)?.groupValues?.get(2)?.let { value ->
        runCatching { RECORDING_DATE_FORMAT.get()!!.parse(value)?.time }.getOrNull()
    }

internal fun recordingFormatLabel(displayName: String, mimeType: String): String {
    // The extension takes priority over the MIME type, so "a.mp3" gives "MP3". Only names with
    // nothing after a last dot use the MIME type.
    val extension = displayName.substringAfterLast('.', "").uppercase(Locale.ROOT)
    if (extension.isNotBlank()) return extension
    return when {
        mimeType.contains("mpeg", ignoreCase = true) -> "MP3"
        mimeType.contains("aac", ignoreCase = true) -> "AAC"
        mimeType.contains("ogg", ignoreCase = true) -> "OGG"
        mimeType.contains("flac", ignoreCase = true) -> "FLAC"
        else -> "ÁUDIO"
    }
}

internal fun mimeTypeFromName(displayName: String): String =
    when (displayName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "mp3" -> "audio/mpeg"
        "m4a" -> "audio/mp4"
        "aac" -> "audio/aac"
        "ogg" -> "audio/ogg"
        "flac" -> "audio/flac"
        else -> "audio/*"
    }

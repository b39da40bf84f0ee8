/*
 * Builds file names for recordings. A radio name loses unsafe and control characters, has its
 * whitespace collapsed, becomes "Top Radios" when blank and is cut to 80 characters. It is then
 * joined with a timestamp and an extension.
 */
package br.com.drabemex.app.recording

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object RecordingFiles {
    private const val MAX_RADIO_NAME_LENGTH = 80

    /**
     * Backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and control
     * characters each become a space.
     */
    private val invalidCharacters = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")
    private val repeatedWhitespace = Regex("\\s+")

    fun displayName(radioName: String, startedAt: Long, extension: String): String {
        val safeName = sanitizeRadioName(radioName)
        val formatter = SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.forLanguageTag("pt-BR"))
        return "$safeName - ${formatter.format(Date(startedAt))}.$extension"
    }

    fun sanitizeRadioName(value: String): String {
        val withoutIllegalCharacters = value.replace(invalidCharacters, " ")
        val collapsed = withoutIllegalCharacters.replace(repeatedWhitespace, " ").trim()
        return collapsed
            .ifBlank { "Top Radios" }
            .take(MAX_RADIO_NAME_LENGTH)
            .trim()
    }

    fun renamedDisplayName(title: String, currentDisplayName: String): String {
        // Keeps the current extension in lowercase: renaming "Show.MP3" to "Morning" gives
        // "Morning.mp3".
        val extension = currentDisplayName.substringAfterLast('.', missingDelimiterValue = "")
            .lowercase(Locale.ROOT)
        val safeTitle = sanitizeRadioName(title)
        return if (extension.isBlank()) safeTitle else "$safeTitle.$extension"
    }

    /**
     * displayName sanitizes again, so the 80-character cap applies after the suffix is added.
     */
    fun trimmedDisplayName(radioName: String, startedAt: Long): String =
        displayName(
            radioName = sanitizeRadioName(radioName) + " - recorte",
            startedAt = startedAt,
            extension = "m4a"
        )
}

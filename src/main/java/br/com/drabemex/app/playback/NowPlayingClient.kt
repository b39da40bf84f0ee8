/*
 * Fetches now-playing metadata for a stream from an HTTP endpoint and turns the JSON reply into a
 * NowPlaying. fetch runs the blocking request on the injected dispatcher, passing the stream URL
 * as a query parameter. It then hands the body to parse, which trims fields and drops blank ones.
 */
package br.com.drabemex.app.playback

import br.com.drabemex.app.data.DefaultRadioRepository
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class NowPlayingClient(
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val endpoint: String = METADATA_URL,
) {
    suspend fun fetch(streamUrl: String): NowPlaying? = withContext(ioDispatcher) {
        // Encoding keeps characters such as & and ? in the stream URL from breaking the endpoint's
        // query string.
        val encodedStream = URLEncoder.encode(streamUrl, StandardCharsets.UTF_8.toString())
        val connection = URL("$endpoint?url=$encodedStream").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "DrabeMex-Android/0.1")

            // Non-2xx codes throw IllegalStateException, so failures reach the caller as
            // exceptions; a null result only means no field had text.
            if (connection.responseCode !in 200..299) {
                error("Metadata respondeu HTTP ${connection.responseCode}")
            }

            connection.inputStream.bufferedReader().use { reader ->
                parse(reader.readText())
            }
        } finally {
            // Runs after errors as well as after a successful read, so the connection is released
            // in every case.
            connection.disconnect()
        }
    }

    companion object {
        private const val METADATA_URL = "https://radio-metadata.example/api/radio-metadata"
        private const val CONNECT_TIMEOUT_MS = 7_000
        private const val READ_TIMEOUT_MS = 10_000
        private val json = Json { ignoreUnknownKeys = true }

        internal fun parse(payload: String): NowPlaying? {
            // Unknown JSON keys are ignored, but malformed JSON makes decodeFromString throw.
            val response = json.decodeFromString(NowPlayingResponse.serializer(), payload)
            val title = response.title.clean()
            val artist = response.artist.clean()
            val metadata = response.metadata.clean()

            if (title == null && artist == null && metadata == null) return null

            // Metadata stands in for a missing title (title "  " with metadata "Live" gives title
            // "Live"), and artwork is kept only when isValidHttpsUrl accepts it.
            return NowPlaying(
                title = title ?: metadata,
                artist = artist,
                artworkUrl = response.artworkUrl?.takeIf { DefaultRadioRepository.isValidHttpsUrl(it) },
            )
        }

        private fun String?.clean(): String? = this
            ?.trim()
            ?.takeIf(String::isNotBlank)
    }
}

/*
 * Builds the media items the player plays: a live station keyed by its id, and a saved recording
 * keyed by "recording:" and its id. Also maps a player error to the failure category sent with
 * telemetry.
 */
package br.com.drabemex.app.playback

import android.net.Uri
import androidx.core.os.bundleOf
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.recording.RecordingItem
import br.com.drabemex.app.recording.StreamFormatDetector

private const val RECORDING_PREFIX = "recording:"

/**
 * The title is the station name, which offline continuity matches recordings by; the extras carry
 * the stream URL and whether now-playing metadata is available.
 */
fun RadioStation.toMediaItem(): MediaItem = MediaItem.Builder()
    .setMediaId(id)
    .setUri(streamUrl)
    .setMimeType(if (StreamFormatDetector.isHls(streamUrl)) MimeTypes.APPLICATION_M3U8 else null)
    .setMediaMetadata(
        MediaMetadata.Builder()
            .setTitle(name)
            .setArtist(listOf(dialLabel, locationLabel).filter { it.isNotBlank() }.joinToString(" · "))
            .setArtworkUri(logoUrl?.let(Uri::parse))
            .setExtras(bundleOf("streamUrl" to streamUrl, "metadataAvailable" to metadataAvailable))
            .build(),
    ).build()

fun RecordingItem.mediaId(): String = RECORDING_PREFIX + id

fun RecordingItem.toMediaItem(): MediaItem = MediaItem.Builder()
    .setMediaId(mediaId())
    .setUri(uri)
    .setMediaMetadata(
        MediaMetadata.Builder()
            .setTitle(displayName)
            .setArtist(radioName)
            .build(),
    ).build()

val MediaItem.isRecording: Boolean get() = mediaId.startsWith(RECORDING_PREFIX)

/**
 * Network, HTTP, source (other input/output and parsing), decoder (decoding and audio output) or
 * other.
 */
internal fun telemetryCategory(error: PlaybackException): String = when (error.errorCode) {
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "network"
    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
    PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE -> "http"
    in 2000..3999 -> "source"
    in 4000..5999 -> "decoder"
    else -> "other"
}

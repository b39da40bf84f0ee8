/*
 * Builds and recognises media items that play a saved recording in place of a live stream while
 * keeping the live item's media id, so the swap keeps the same identity. An item counts as offline
 * when its metadata extras carry the recording id under OFFLINE_RECORDING. currentPlaybackItem
 * uses the continuity source's item only when its id matches the remote item.
 */
package br.com.drabemex.app.playback

import android.os.Bundle
import androidx.media3.common.MediaItem
import br.com.drabemex.app.recording.RecordingItem

internal const val OFFLINE_RECORDING = "offlineRecording"

internal fun MediaItem.isOffline(): Boolean =
    mediaMetadata.extras?.containsKey(OFFLINE_RECORDING) == true

internal fun currentPlaybackItem(
    remote: MediaItem?,
    source: ContinuitySource?,
): MediaItem? = source?.item?.takeIf { it.mediaId == remote?.mediaId } ?: remote

/**
 * True only when neither item is offline and both share media id and "streamUrl" extra; two
 * missing URLs compare equal.
 */
internal fun canResumeExistingLiveItem(
    current: MediaItem?,
    requested: MediaItem,
    offline: Boolean,
): Boolean = !offline &&
    current != null &&
    !current.isOffline() &&
    current.mediaId == requested.mediaId &&
    current.mediaMetadata.extras?.getString("streamUrl") == requested.mediaMetadata.extras?.getString("streamUrl")

internal fun offlineMediaItem(target: MediaItem, recording: RecordingItem): MediaItem =
    MediaItem.Builder()
        .setMediaId(target.mediaId)
        .setUri(recording.uri)
        .setMediaMetadata(
            target.mediaMetadata.buildUpon()
                .setArtist("Offline · ${recording.displayName}")
                .setExtras(
                    Bundle(target.mediaMetadata.extras ?: Bundle()).apply {
                        putBoolean("metadataAvailable", false)
                        putString(OFFLINE_RECORDING, recording.id)
                    },
                ).build(),
        ).build()

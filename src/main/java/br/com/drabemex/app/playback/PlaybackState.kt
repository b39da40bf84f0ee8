/*
 * Immutable snapshot of player connection, current radio or recording, track metadata and
 * transport flags, plus derived display properties.
 */
package br.com.drabemex.app.playback

data class PlaybackState(
    val connected: Boolean = false,
    val radioId: String? = null,
    val recordingId: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val artworkUrl: String? = null,
    val nowPlayingTitle: String? = null,
    val nowPlayingArtist: String? = null,
    val songArtworkUrl: String? = null,
    val canGoNext: Boolean = false,
    val canGoPrevious: Boolean = false,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val isReconnecting: Boolean = false,
    val isOffline: Boolean = false,
    val continuityStatus: String? = null,
    val errorMessage: String? = null,
) {
    val hasMedia: Boolean get() = radioId != null || recordingId != null
    /**
     * True whenever recordingId is set, even if radioId is also set.
     */
    val isRecordingPlayback: Boolean get() = recordingId != null
    /**
     * Joins artist then title and skips nulls, so ("Artist", "Song") gives "Artist · Song"; when
     * both are null the empty string is returned as null.
     */
    val nowPlayingText: String?
        get() = listOfNotNull(nowPlayingArtist, nowPlayingTitle)
            .joinToString(" · ")
            .takeIf { it.isNotBlank() }
}

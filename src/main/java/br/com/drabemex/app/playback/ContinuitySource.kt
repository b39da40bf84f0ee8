/*
 * Pairs a media item with a flag marking whether the source is offline.
 */
package br.com.drabemex.app.playback

import androidx.media3.common.MediaItem

data class ContinuitySource(
    val item: MediaItem,
    val offline: Boolean
)

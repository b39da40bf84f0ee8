/*
 * Holds now-playing details for kotlinx.serialization; every field defaults to null when missing.
 */
package br.com.drabemex.app.playback

import kotlinx.serialization.Serializable

@Serializable
data class NowPlayingResponse(
    val title: String? = null,
    val artist: String? = null,
    val metadata: String? = null,
    val artworkUrl: String? = null,
)

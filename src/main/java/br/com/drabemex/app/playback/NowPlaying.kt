/*
 * Holds stream metadata; displayText joins whichever of artist and title are present, e.g. "A ·
 * B".
 */
package br.com.drabemex.app.playback

data class NowPlaying(
    val title: String?,
    val artist: String?,
    val artworkUrl: String? = null,
) {
    val displayText: String
        get() = listOfNotNull(artist, title).joinToString(" · ")
}

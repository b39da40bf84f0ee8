package br.com.drabemex.app.topsongs

import kotlinx.serialization.Serializable

/**
 * Uma música do ranking. [artist] e [title] vêm do campo `name` já
 * divididos ("Artista - Título").
 */
@Serializable
data class TopSong(
    val rank: Int,
    val artist: String,
    val title: String,
    val plays: Long,
    val previousRank: Int? = null,
)

/*
 * Serializable top-songs result; every field has a default, so decoding tolerates absent keys.
 */
package br.com.drabemex.app.topsongs

import kotlinx.serialization.Serializable

@Serializable
data class TopSongsSnapshot(
    val label: String = "",
    val generatedAt: String = "",
    val totalPlays: Long = 0,
    val items: List<TopSong> = emptyList(),
    val fetchedAt: Long = 0,
)

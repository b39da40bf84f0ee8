/*
 * Immutable state pairing an optional snapshot with refresh, cache and error flags; changes go
 * through copy().
 */
package br.com.drabemex.app.topsongs

data class TopSongsState(
    val snapshot: TopSongsSnapshot? = null,
    val initialized: Boolean = false,
    val refreshing: Boolean = false,
    val loadedFromCache: Boolean = false,
    val errorMessage: String? = null,
)

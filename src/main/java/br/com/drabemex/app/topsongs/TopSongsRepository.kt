package br.com.drabemex.app.topsongs

import kotlinx.coroutines.flow.StateFlow

/**
 * Exposes ranking state as a StateFlow, with suspending initialize and refresh calls.
 */
interface TopSongsRepository {
    val state: StateFlow<TopSongsState>

    suspend fun initialize()

    suspend fun refresh()
}

/*
 * Draws one radio list row as a StationCard, finding the station by index and deriving its
 * highlight from the shared playback state. A tap passes the whole station to onPlay, while the
 * favorite toggle receives only the station id.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import br.com.drabemex.app.data.RadioStation

internal class RadioLibraryItemContent(
    private val items: List<RadioStation>,
    private val state: MainScreenUiState,
    private val onPlay: (RadioStation) -> Unit,
    private val onFavoriteToggle: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val station = items[index]
        val isActiveStation = state.playback.radioId == station.id
        // Playing needs both a matching radio id and isPlaying, so a paused current station shows
        // as active but not playing.
        val isPlayingStation = state.playback.radioId == station.id && state.playback.isPlaying
        StationCard(
            station = station,
            isActive = isActiveStation,
            isPlaying = isPlayingStation,
            onClick = { onPlay(station) },
            onFavoriteToggle = { onFavoriteToggle(station.id) },
        )
    }
}

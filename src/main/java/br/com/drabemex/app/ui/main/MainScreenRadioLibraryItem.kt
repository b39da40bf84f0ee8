/*
 * Draws the station at a lazy-list index as a StationCard and marks it by comparing its id with
 * the playback state.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import br.com.drabemex.app.data.RadioStation

private class MainScreenRadioLibraryItem(
    private val items: List<RadioStation>,
    private val state: MainScreenUiState,
    private val onPlay: (RadioStation) -> Unit,
    private val onFavoriteToggle: (RadioStation) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val radio = items[index]
        val isSelected = state.playback.radioId == radio.id
        // A matching id while isPlaying is false gives a card that is selected but not playing.
        val isPlaying = state.playback.radioId == radio.id && state.playback.isPlaying
        StationCard(
            station = radio,
            isActive = isSelected,
            isPlaying = isPlaying,
            onClick = remember(onPlay, radio) { { onPlay(radio) } },
            onFavoriteToggle = remember(onFavoriteToggle, radio) { { onFavoriteToggle(radio) } }
        )
    }
}

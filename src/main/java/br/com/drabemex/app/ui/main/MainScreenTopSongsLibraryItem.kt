/*
 * Draws the song at a lazy-list index as a TopSongCard, with no selection state or callbacks.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import br.com.drabemex.app.topsongs.TopSong

internal class MainScreenTopSongsLibraryItem(
    private val items: List<TopSong>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        TopSongCard(
            song = items[index]
        )
    }
}

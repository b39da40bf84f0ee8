/*
 * Keys each top song by its integer rank rather than by an id.
 */
package br.com.drabemex.app.ui.main

import br.com.drabemex.app.topsongs.TopSong

internal object TopSongRankKey : (TopSong) -> Int {
    override fun invoke(song: TopSong): Int = song.rank
}

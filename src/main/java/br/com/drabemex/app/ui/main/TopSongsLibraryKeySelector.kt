/*
 * Finds the top song at a list index and returns the key that the supplied function computes for
 * it.
 */
package br.com.drabemex.app.ui.main

import br.com.drabemex.app.topsongs.TopSong

internal class TopSongsLibraryKeySelector(
    private val key: (TopSong) -> Any?,
    private val items: List<TopSong>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = key(items[(index as Number).toInt()])
}

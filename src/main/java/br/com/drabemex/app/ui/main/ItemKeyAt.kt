/*
 * Turns a per-station key function into an index lookup over the given station list.
 */
package br.com.drabemex.app.ui.main

import br.com.drabemex.app.data.RadioStation

private class ItemKeyAt(
    private val key: (RadioStation) -> Any,
    private val items: List<RadioStation>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Adapts a per-station content-type function into an index lookup over a fixed station list.
 */
package br.com.drabemex.app.ui.main

import br.com.drabemex.app.data.RadioStation

private class ItemContentTypeAt(
    private val contentType: (RadioStation) -> Any?,
    private val items: List<RadioStation>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

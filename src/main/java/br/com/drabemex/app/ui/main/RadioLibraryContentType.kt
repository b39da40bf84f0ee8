/*
 * Adapts a per-station content type function into a lookup by list index over a fixed station
 * list.
 */
package br.com.drabemex.app.ui.main

import br.com.drabemex.app.data.RadioStation

internal class RadioLibraryContentType(
    private val contentType: (RadioStation) -> Any?,
    private val items: List<RadioStation>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}

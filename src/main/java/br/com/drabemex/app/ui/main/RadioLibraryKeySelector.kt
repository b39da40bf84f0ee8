/*
 * Turns a per-station key function into a key lookup by list index over the given stations.
 */
package br.com.drabemex.app.ui.main

import br.com.drabemex.app.data.RadioStation

internal class RadioLibraryKeySelector(
    private val key: (RadioStation) -> Any?,
    private val items: List<RadioStation>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = key(items[(index as Number).toInt()])
}

/*
 * Maps an index to the contentType of the item there; out-of-range indices throw.
 */
package br.com.drabemex.app.ui.main

class ScheduleLibraryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

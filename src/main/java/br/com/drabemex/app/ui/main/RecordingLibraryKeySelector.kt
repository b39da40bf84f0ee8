/*
 * Adapts a per-recording key function into a lookup by index; an index that is not numeric or is
 * out of range throws.
 */
package br.com.drabemex.app.ui.main

import br.com.drabemex.app.recording.RecordingItem

internal class RecordingLibraryKeySelector(
    private val key: (RecordingItem) -> Any?,
    private val items: List<RecordingItem>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = key(items[(index as Number).toInt()])
}

/*
 * Adapts a per-recording content type function into a lookup by list position; the index must be a
 * Number.
 */
package br.com.drabemex.app.ui.main

import br.com.drabemex.app.recording.RecordingItem

internal class RecordingLibraryContentType(
    private val contentType: (RecordingItem) -> Any?,
    private val items: List<RecordingItem>,
) : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}

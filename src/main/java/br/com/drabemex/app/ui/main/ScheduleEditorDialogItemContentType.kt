package br.com.drabemex.app.ui.main

/**
 * Maps a list index to the content type of the item at that index.
 */
class ScheduleEditorDialogItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * contentType receives the item, not the index; an out-of-range index throws first.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * A key function that yields null for any index passed to it.
 */
package br.com.drabemex.app.ui.main

internal object RecordingLibraryDefaultKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}

/*
 * A stateless function that ignores its argument and always returns null.
 */
package br.com.drabemex.app.ui.main

private data object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}

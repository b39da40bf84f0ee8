/*
 * Key function whose result is null for any item given.
 */
package br.com.drabemex.app.ui.main

object ScheduleLibraryNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}

/*
 * Key function that returns null for every item it receives.
 */
package br.com.drabemex.app.ui.main

object ScheduleEditorDialogNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}

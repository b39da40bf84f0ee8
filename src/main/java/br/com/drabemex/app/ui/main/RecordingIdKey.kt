/*
 * Supplies each recording's id string as the key that identifies it.
 */
package br.com.drabemex.app.ui.main

import br.com.drabemex.app.recording.RecordingItem

internal object RecordingIdKey : (RecordingItem) -> String {
    override fun invoke(item: RecordingItem): String = item.id
}

/*
 * Click handler that puts its schedule into the shared delete-request state, replacing any pending
 * request; it never clears that state itself.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.runtime.MutableState
import br.com.drabemex.app.schedule.RecordingSchedule

internal class DeleteRequestClick(
    private val schedule: RecordingSchedule,
    private val deleteRequestState: MutableState<RecordingSchedule?>,
) : () -> Unit {
    override fun invoke() {
        deleteRequestState.value = schedule
    }
}

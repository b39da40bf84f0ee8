/*
 * Click handler that sets the editor-request state to a new ScheduleEditorRequest wrapping its
 * schedule, so each click replaces any pending request with a fresh object.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.runtime.MutableState
import br.com.drabemex.app.schedule.RecordingSchedule

internal class OpenScheduleEditorClick(
    private val schedule: RecordingSchedule,
    private val editorRequestState: MutableState<ScheduleEditorRequest?>,
) : () -> Unit {
    override fun invoke() {
        editorRequestState.value = ScheduleEditorRequest(schedule)
    }
}

/*
 * Switch handler that forwards the new enabled value, together with its schedule's id, to
 * onSetEnabled.
 */
package br.com.drabemex.app.ui.main

import br.com.drabemex.app.schedule.RecordingSchedule

internal class ScheduleEnabledToggle(
    private val onSetEnabled: (String, Boolean) -> Unit,
    private val schedule: RecordingSchedule,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onSetEnabled(schedule.id, enabled)
    }
}

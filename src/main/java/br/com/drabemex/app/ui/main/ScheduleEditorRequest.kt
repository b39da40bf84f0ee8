package br.com.drabemex.app.ui.main

import br.com.drabemex.app.schedule.RecordingSchedule

/**
 * Schedule defaults to null, and data-class equality compares
 * requests by schedule.
 */
internal data class ScheduleEditorRequest(
    val schedule: RecordingSchedule? = null,
)

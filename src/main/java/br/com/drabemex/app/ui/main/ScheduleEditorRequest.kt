package br.com.drabemex.app.ui.main

import br.com.drabemex.app.schedule.RecordingSchedule

/**
 * This class is private to this file. Schedule defaults to null, and data-class equality compares
 * requests by schedule.
 */
private data class ScheduleEditorRequest(
    val schedule: RecordingSchedule? = null,
)

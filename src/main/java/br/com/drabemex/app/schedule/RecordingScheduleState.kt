package br.com.drabemex.app.schedule

/**
 * Immutable snapshot of the stored schedules that the repository publishes.
 */
data class RecordingScheduleState(
    val schedules: List<RecordingSchedule> = emptyList(),
)

package br.com.drabemex.app.schedule

import kotlinx.serialization.Serializable

/**
 * Outcome of a schedule's latest run, serializable so it is stored with the schedule.
 */
@Serializable
enum class ScheduleRunResult {
    RECORDING,
    COMPLETED,
    FAILED,
}

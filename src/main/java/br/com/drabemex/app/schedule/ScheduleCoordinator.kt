/*
 * Connects the schedule store, the alarm scheduler and the recording controller. Every edit is
 * saved before its alarm is set, and a schedule whose alarm cannot be set is saved again as
 * disabled. When a start alarm fires, the next occurrence is armed first. Then recording starts
 * and a stop alarm is set for the schedule's duration. A run that cannot start is recorded as
 * failed in the repository.
 */
package br.com.drabemex.app.schedule

import android.content.Context
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.recording.RecordingController
import java.util.UUID

class ScheduleCoordinator(
    context: Context,
    private val repository: RecordingScheduleRepository,
    private val recordingController: RecordingController,
) {
    private val alarmManager = ScheduleAlarmManager(context)

    val canScheduleExactAlarms: Boolean
        get() = alarmManager.canScheduleExactAlarms()

    fun create(
        station: RadioStation,
        startMinute: Int,
        endMinute: Int,
        daysOfWeek: Set<Int>,
    ): Boolean {
        // A fresh random id means create always adds a new schedule, and copying the station
        // fields lets it run without looking the station up again.
        val schedule = RecordingSchedule(
            id = UUID.randomUUID().toString(),
            radioId = station.id,
            radioName = station.name,
            streamUrl = station.streamUrl,
            dialLabel = station.dialLabel,
            locationLabel = station.locationLabel,
            logoUrl = station.logoUrl,
            startMinute = startMinute,
            endMinute = endMinute,
            daysOfWeek = daysOfWeek,
        )
        repository.upsert(schedule)
        // False means the schedule stays stored but is now disabled.
        return scheduleOrDisable(schedule)
    }

    fun update(schedule: RecordingSchedule): Boolean {
        repository.upsert(schedule)
        // A disabled schedule is only saved, and true reports that the save happened.
        if (!schedule.enabled) return true
        return scheduleOrDisable(schedule)
    }

    fun delete(scheduleId: String) {
        // Both alarms are cancelled before the record is removed.
        alarmManager.cancel(scheduleId)
        repository.delete(scheduleId)
    }

    fun setEnabled(scheduleId: String, enabled: Boolean): Boolean {
        val schedule = repository.find(scheduleId) ?: return false
        val updated = schedule.copy(enabled = enabled)
        repository.upsert(updated)
        if (!enabled) {
            alarmManager.cancel(scheduleId)
            return true
        }
        return scheduleOrDisable(updated)
    }

    fun rescheduleAll() {
        // Disabled schedules are included, and for them scheduleNext only cancels the start alarm.
        // Results are ignored, so nothing is disabled here.
        repository.state.value.schedules.forEach { schedule ->
            alarmManager.scheduleNext(schedule)
        }
    }

    fun onStartAlarm(scheduleId: String) {
        val schedule = repository.find(scheduleId) ?: return
        if (!schedule.enabled) return

        // Looking one second ahead keeps the occurrence that has just fired from being picked
        // again.
        alarmManager.scheduleNext(schedule, System.currentTimeMillis() + 1_000)
        // If another recording is active, this run is marked FAILED, while the next alarm is
        // already set.
        if (recordingController.state.value.isActive) {
            repository.markRunFinished(
                id = scheduleId,
                completed = false,
                message = "Já havia uma gravação em andamento.",
            )
            return
        }

        val started = recordingController.start(
            schedule.toStation(),
            scheduleId,
        )
        if (started) {
            alarmManager.scheduleStop(
                scheduleId = scheduleId,
                atMillis = System.currentTimeMillis() + schedule.durationMinutes * 60_000L,
            )
        } else {
            repository.markRunFinished(
                id = scheduleId,
                completed = false,
                message = "Não foi possível iniciar a gravação.",
            )
        }
    }

    fun onStopAlarm(scheduleId: String) {
        recordingController.stop(scheduleId)
    }

    private fun scheduleOrDisable(schedule: RecordingSchedule): Boolean {
        val scheduled = alarmManager.scheduleNext(schedule)
        if (!scheduled) {
            // The disabled copy is saved so the stored state matches the missing alarm.
            repository.upsert(schedule.copy(enabled = false))
        }
        return scheduled
    }

    /**
     * Only id, name, dial label, logo and stream URL are filled, and the remaining station fields
     * are null, empty or false.
     */
    private fun RecordingSchedule.toStation(): RadioStation = RadioStation(
        radioId,
        radioName,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        dialLabel,
        null,
        null,
        emptyList(),
        logoUrl,
        null,
        streamUrl,
        false,
        null,
        null,
        false,
    )
}

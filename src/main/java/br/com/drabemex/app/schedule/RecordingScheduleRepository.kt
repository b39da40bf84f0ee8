/*
 * Keeps the recording schedules as one JSON array in a private shared-preferences file and mirrors
 * them in a StateFlow. The list is read once, during construction. Every change goes through
 * persist, which sorts the list by radio name, queues the JSON write and then publishes the sorted
 * list. The run-status helpers read the current list with find and write back through upsert, so
 * an id that is not stored is silently ignored.
 */
package br.com.drabemex.app.schedule

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class RecordingScheduleRepository(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_FILE,
        Context.MODE_PRIVATE,
    )
    /**
     * Extra keys in stored JSON are skipped rather than failing the whole decode, so older or
     * newer records still load.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * loadSchedules runs while this initializer executes, so preferences and json must be declared
     * above this line.
     */
    private val mutableState = MutableStateFlow(RecordingScheduleState(loadSchedules()))
    val state: StateFlow<RecordingScheduleState> = mutableState.asStateFlow()

    fun find(id: String): RecordingSchedule? = mutableState.value.schedules.firstOrNull {
        it.id == id
    }

    fun upsert(schedule: RecordingSchedule) {
        val updated = mutableState.value.schedules.toMutableList()
        val index = updated.indexOfFirst { it.id == schedule.id }
        // An existing id is replaced and a new one appended, but the position does not last
        // because persist sorts again by radio name.
        if (index >= 0) updated[index] = schedule else updated += schedule
        persist(updated)
    }

    fun delete(id: String) {
        persist(mutableState.value.schedules.filterNot { it.id == id })
    }

    /**
     * Sets the result to RECORDING and clears any message left by an earlier run.
     */
    fun markRunStarted(id: String, at: Long) {
        update(id) {
            it.copy(
                lastRunAt = at,
                lastRunResult = ScheduleRunResult.RECORDING,
                lastRunMessage = null,
            )
        }
    }

    /**
     * completed chooses COMPLETED or FAILED, and the message replaces the previous one even when
     * it is null.
     */
    fun markRunFinished(id: String, completed: Boolean, message: String? = null) {
        update(id) {
            it.copy(
                lastRunResult = if (completed) {
                    ScheduleRunResult.COMPLETED
                } else {
                    ScheduleRunResult.FAILED
                },
                lastRunMessage = message,
            )
        }
    }

    private fun update(id: String, transform: (RecordingSchedule) -> RecordingSchedule) {
        val schedule = find(id) ?: return
        upsert(transform(schedule))
    }

    private fun loadSchedules(): List<RecordingSchedule> {
        // A missing key or JSON that fails to decode both give an empty list, and the next persist
        // overwrites the stored value.
        val raw = preferences.getString(SCHEDULES_KEY, null) ?: return emptyList()
        return runCatching {
            json.decodeFromString(
                ListSerializer(RecordingSchedule.serializer()),
                raw,
            )
        }.getOrDefault(emptyList())
    }

    private fun persist(schedules: List<RecordingSchedule>) {
        // sortedBy is stable, so schedules with the same radio name keep their relative order.
        val sorted = schedules.sortedBy { it.radioName }
        // apply writes to disk in the background, so readers rely on the state set just below
        // rather than on the file.
        preferences.edit()
            .putString(
                SCHEDULES_KEY,
                json.encodeToString(
                    ListSerializer(RecordingSchedule.serializer()),
                    sorted,
                ),
            )
            .apply()
        mutableState.value = RecordingScheduleState(sorted)
    }

    private companion object {
        const val PREFERENCES_FILE = "recording_schedules"
        const val SCHEDULES_KEY = "items"
    }
}

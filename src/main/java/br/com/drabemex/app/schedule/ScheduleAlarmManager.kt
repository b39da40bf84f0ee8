/*
 * Sets and cancels exact wake-up alarms that broadcast to ScheduleAlarmReceiver to start or stop a
 * scheduled recording. Each schedule has a start and a stop PendingIntent, kept apart by action
 * and data URI. Setting either kind first cancels the one already pending for that schedule.
 * Failures such as a disabled schedule, no exact-alarm permission, no next run or an exception are
 * returned as false instead of being thrown.
 */
package br.com.drabemex.app.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.time.Instant
import java.time.ZoneId

class ScheduleAlarmManager(context: Context) {
    private val appContext = context.applicationContext
    private val alarmManager = appContext.getSystemService(AlarmManager::class.java)!!

    /**
     * Before Android 12 exact alarms need no separate permission, so the system check is made only
     * from S upward.
     */
    fun canScheduleExactAlarms(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            alarmManager.canScheduleExactAlarms()

    fun scheduleNext(schedule: RecordingSchedule, nowMillis: Long = System.currentTimeMillis()): Boolean {
        // Cancelling first means a disabled schedule, or a failed attempt, never leaves an older
        // start alarm pending.
        cancelStart(schedule.id)
        if (!schedule.enabled || !canScheduleExactAlarms()) return false

        // The next run is computed from the current instant in the device's default time zone, and
        // a null result means there is nothing to schedule.
        val next = schedule.nextRunAt(
            Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()),
        ) ?: return false
        // Any exception from building the intent or setting the alarm becomes a false result.
        return runCatching {
            setExact(
                next.toInstant().toEpochMilli(),
                createPendingIntent(schedule.id, ACTION_START),
            )
        }.isSuccess
    }

    /**
     * atMillis is an absolute wall-clock time, and any earlier stop alarm for this schedule is
     * replaced.
     */
    fun scheduleStop(scheduleId: String, atMillis: Long): Boolean {
        cancelStop(scheduleId)
        if (!canScheduleExactAlarms()) return false
        return runCatching {
            setExact(atMillis, createPendingIntent(scheduleId, ACTION_STOP))
        }.isSuccess
    }

    fun cancel(scheduleId: String) {
        cancelStart(scheduleId)
        cancelStop(scheduleId)
    }

    private fun setExact(atMillis: Long, pendingIntent: PendingIntent) {
        // RTC_WAKEUP with allow-while-idle fires at wall-clock time and wakes the device even in
        // Doze.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            atMillis,
            pendingIntent,
        )
    }

    private fun cancelStart(scheduleId: String) {
        existingPendingIntent(scheduleId, ACTION_START)?.let {
            alarmManager.cancel(it)
        }
    }

    private fun cancelStop(scheduleId: String) {
        existingPendingIntent(scheduleId, ACTION_STOP)?.let {
            alarmManager.cancel(it)
        }
    }

    /**
     * FLAG_UPDATE_CURRENT reuses a matching PendingIntent and refreshes its extras, and a null
     * result throws here.
     */
    private fun createPendingIntent(scheduleId: String, action: String): PendingIntent =
        checkNotNull(pendingIntent(scheduleId, action, PendingIntent.FLAG_UPDATE_CURRENT)) {
            "Não foi possível criar o alarme do agendamento."
        }

    /**
     * FLAG_NO_CREATE returns null when no matching intent exists, so cancelling an alarm that was
     * never set does nothing.
     */
    private fun existingPendingIntent(scheduleId: String, action: String): PendingIntent? =
        pendingIntent(scheduleId, action, PendingIntent.FLAG_NO_CREATE)

    private fun pendingIntent(scheduleId: String, action: String, flags: Int): PendingIntent? {
        // The data URI keeps start and stop intents of the same schedule distinct.
        val intent = Intent(appContext, ScheduleAlarmReceiver::class.java)
            .setAction(action)
            .setData(Uri.parse("drabemex://schedule/$scheduleId/$action"))
            .putExtra(EXTRA_SCHEDULE_ID, scheduleId)
        // FLAG_IMMUTABLE is added to every request because Android 12 and later require mutability
        // to be declared.
        return PendingIntent.getBroadcast(
            appContext,
            scheduleId.hashCode(),
            intent,
            flags or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    companion object {
        const val ACTION_START = "br.com.drabemex.app.action.START_SCHEDULED_RECORDING"
        const val ACTION_STOP = "br.com.drabemex.app.action.STOP_SCHEDULED_RECORDING"
        const val EXTRA_SCHEDULE_ID = "schedule_id"
    }
}

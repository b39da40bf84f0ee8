/*
 * Receives the exact alarms that ScheduleAlarmManager arms and hands them to the application's
 * ScheduleCoordinator: the start action begins a scheduled recording, the stop action ends it.
 */
package br.com.drabemex.app.schedule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import br.com.drabemex.app.DrabeMexApplication

class ScheduleAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val scheduleId = intent.getStringExtra(ScheduleAlarmManager.EXTRA_SCHEDULE_ID) ?: return
        val coordinator = (context.applicationContext as DrabeMexApplication).scheduleCoordinator
        when (intent.action) {
            ScheduleAlarmManager.ACTION_START -> coordinator.onStartAlarm(scheduleId)
            ScheduleAlarmManager.ACTION_STOP -> coordinator.onStopAlarm(scheduleId)
        }
    }
}

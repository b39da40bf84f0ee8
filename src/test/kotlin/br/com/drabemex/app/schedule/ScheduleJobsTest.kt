/*
 * Scheduled recordings from their entry point: ScheduleCoordinator arms exact alarms, Robolectric's
 * alarm manager fires them as the host would, ScheduleAlarmReceiver hands them to the coordinator,
 * and RecordingController's intent reaches RadioRecordingService (Robolectric's service controller),
 * which records the stub stream.
 */
package br.com.drabemex.app.schedule

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import br.com.drabemex.app.DrabeMexApplication
import br.com.drabemex.app.StubServers
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.recording.RadioRecordingService
import br.com.drabemex.app.recording.RecordingState
import br.com.drabemex.app.recording.RecordingStatus
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager

/**
 * Runs schedules end to end through the app's ScheduleCoordinator, the schedule repository and
 * RecordingController. A created schedule arms an exact start alarm. Firing it starts a recording
 * tied to the schedule and arms the stop, and firing the stop completes the recording. Other tests
 * cover a disabled schedule whose alarm still fires, deletion cancelling both alarms, and a
 * schedule kept disabled when exact alarms are refused. fire runs the main looper after each alarm
 * so the receiver's work is done before the checks.
 */
@RunWith(RobolectricTestRunner::class)
class ScheduleJobsTest {
    private val app = ApplicationProvider.getApplicationContext<DrabeMexApplication>()
    private val coordinator = app.scheduleCoordinator
    private val repository = app.recordingScheduleRepository
    private val recordings = app.recordingController
    /**
     * Robolectric's alarm manager, used to read the armed alarms and to fire them.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
    private var service: ServiceController<RadioRecordingService>? = null

    @Before
    fun allowExactAlarms() {
        // Exact alarms are allowed before each test; the last test turns them off to see create
        // fail.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    @Test
    fun alarmsStartAndStopARecordingOfTheStation() {
        // Only this test records, so only this test needs the stub servers.
        StubServers.start()
        val now = Instant.now().atZone(ZoneId.systemDefault())
        // 8:00 to 9:00 on all seven days, so the next start is at most a day away.
        assertTrue(coordinator.create(station, 8 * 60, 9 * 60, (1..7).toSet()))
        val schedule = repository.state.value.schedules.single()
        // The armed start matches the schedule's own nextRunAt for the current time.
        assertEquals(schedule.nextRunAt(now)!!.toInstant().toEpochMilli(), alarm(ScheduleAlarmManager.ACTION_START).triggerAtTime)

        fire(ScheduleAlarmManager.ACTION_START)
        deliverStartedService()
        val recording = await { it.status == RecordingStatus.RECORDING && it.bytesWritten > 0 }
        assertEquals(schedule.id, recording.scheduleId)
        assertEquals(ScheduleRunResult.RECORDING, repository.find(schedule.id)!!.lastRunResult)
        assertNotNull(repository.find(schedule.id)!!.lastRunAt)
        // The next start stays armed, and the stop falls after the schedule's 60 minutes.
        assertNotNull(alarm(ScheduleAlarmManager.ACTION_START))
        val stopAt = alarm(ScheduleAlarmManager.ACTION_STOP).triggerAtTime - System.currentTimeMillis()
        // The stop is armed when the start fires and measured a little later, so up to a minute of
        // the 60 may already have passed.
        assertTrue(stopAt in 59 * 60_000L..60 * 60_000L)

        fire(ScheduleAlarmManager.ACTION_STOP)
        deliverStartedService()
        // The service marks the schedule just after the controller, on its own thread.
        await { it.status == RecordingStatus.COMPLETED && repository.find(schedule.id)!!.lastRunResult != ScheduleRunResult.RECORDING }
        assertEquals(ScheduleRunResult.COMPLETED, repository.find(schedule.id)!!.lastRunResult)
    }

    @Test
    fun aDisabledScheduleAlarmDoesNotRecord() {
        coordinator.create(station, 8 * 60, 9 * 60, setOf(1))
        val schedule = repository.state.value.schedules.single()
        // Disabling through update leaves the armed start alarm, which then fires.
        assertTrue(coordinator.update(schedule.copy(enabled = false)))
        // alarm() uses single, so this line also fails if update had cancelled the start alarm.
        fire(ScheduleAlarmManager.ACTION_START)

        // The fired alarm changes neither the controller's state nor the schedule's result, and
        // sends no service intent.
        assertEquals(RecordingStatus.IDLE, recordings.state.value.status)
        assertNull(shadowOf(app).nextStartedService)
        assertNull(repository.find(schedule.id)!!.lastRunResult)
    }

    @Test
    fun deletingAScheduleCancelsItsAlarms() {
        coordinator.create(station, 8 * 60, 9 * 60, setOf(1))
        val id = repository.state.value.schedules.single().id
        // Firing the start arms the stop beside the next start, giving two alarms to cancel.
        fire(ScheduleAlarmManager.ACTION_START)
        assertEquals(2, alarms.scheduledAlarms.size)

        coordinator.delete(id)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(repository.find(id))
    }

    @Test
    fun refusedExactAlarmsLeaveTheScheduleDisabled() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // create returns false but still saves the schedule, disabled.
        assertFalse(coordinator.create(station, 8 * 60, 9 * 60, setOf(1)))
        val schedule = repository.state.value.schedules.single()
        assertFalse(schedule.enabled)
        // Re-enabling is refused for the same reason and arms nothing.
        assertFalse(coordinator.setEnabled(schedule.id, true))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    /**
     * Finds the one alarm whose PendingIntent carries this action; single throws on none or on
     * several.
     */
    private fun alarm(action: String): ShadowAlarmManager.ScheduledAlarm =
        alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == action }

    private fun fire(action: String) {
        alarms.fireAlarm(alarm(action))
        // Runs what the alarm's receiver posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Hands the intent that the app sent to the recording service, as Android would.
     */
    private fun deliverStartedService() {
        val intent: Intent = shadowOf(app).nextStartedService
        // The first delivery builds and creates the service with start id 1; later deliveries
        // reuse it with start id 2.
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(RadioRecordingService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Polls every 50 ms for up to 20 s. idle runs the tasks due on the main looper without moving
     * its clock ahead.
     */
    private fun await(condition: (RecordingState) -> Boolean): RecordingState {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition(recordings.state.value)) {
            check(System.currentTimeMillis() < deadline) { "Tempo esgotado: ${recordings.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return recordings.state.value
    }

    /**
     * A station in São Paulo whose direct MP3 stream the stub servers serve.
     */
    private val station = RadioStation(
        id = "sp-paulistana-fm", name = "Paulistana FM", city = "São Paulo", state = "SP", region = null,
        country = null, broadcastType = null, frequency = null, frequencyUnit = null, dialLabel = "FM 98,5",
        latitude = null, longitude = null, genres = emptyList(), logoUrl = null, websiteUrl = null,
        streamUrl = "https://streams.example/live/sp-paulistana-fm.mp3", metadataAvailable = false,
        createdAt = null, updatedAt = null, favorite = false
    )
}

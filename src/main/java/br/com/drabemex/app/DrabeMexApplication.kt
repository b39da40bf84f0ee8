/*
 * Holds one lazily created instance of each repository, controller and coordinator for the whole
 * process, so activities and composables share state by reaching them through the Application
 * object. Each instance is built on first access with this Application as its context. Kotlin's
 * default lazy is synchronized, so concurrent first reads still get a single instance.
 */
package br.com.drabemex.app

import android.app.Application
import br.com.drabemex.app.bluetooth.BluetoothAutomationRepository
import br.com.drabemex.app.data.DefaultRadioRepository
import br.com.drabemex.app.dial.DialRepository
import br.com.drabemex.app.playback.AutoPlayCoordinator
import br.com.drabemex.app.playback.AutoPlaySettings
import br.com.drabemex.app.playback.EqualizerRepository
import br.com.drabemex.app.playback.OfflineSettings
import br.com.drabemex.app.playback.PlaybackController
import br.com.drabemex.app.playback.RadioNavigationRepository
import br.com.drabemex.app.recording.DefaultRecordingLibraryRepository
import br.com.drabemex.app.recording.RecordingController
import br.com.drabemex.app.schedule.RecordingScheduleRepository
import br.com.drabemex.app.schedule.ScheduleCoordinator
import br.com.drabemex.app.telemetry.TelemetryRepository
import br.com.drabemex.app.topsongs.DefaultTopSongsRepository
import br.com.drabemex.app.update.DefaultAppUpdateRepository

/**
 * Activities cast their application to this class, so the cast throws ClassCastException if
 * another Application class is in use.
 */
class DrabeMexApplication : Application() {

    val dialRepository by lazy { DialRepository(this) }
    val telemetryRepository by lazy { TelemetryRepository(this) }
    val autoPlaySettings by lazy { AutoPlaySettings(this) }
    internal val offlineSettings by lazy { OfflineSettings(this) }
    val radioNavigationRepository by lazy { RadioNavigationRepository(this) }
    val radioRepository by lazy { DefaultRadioRepository(this) }
    val topSongsRepository by lazy { DefaultTopSongsRepository(this) }
    /**
     * The enabled flag is read from a boolean resource once, on first access, and is not read
     * again afterwards.
     */
    val appUpdateRepository by lazy {
        DefaultAppUpdateRepository(
            context = this,
            enabled = resources.getBoolean(R.bool.external_updater_enabled)
        )
    }
    val playbackController by lazy { PlaybackController(this) }
    val autoPlayCoordinator by lazy { AutoPlayCoordinator(this) }
    val equalizerRepository by lazy { EqualizerRepository(this) }
    val bluetoothAutomationRepository by lazy { BluetoothAutomationRepository(this) }
    val recordingController by lazy { RecordingController(this) }
    val recordingLibraryRepository by lazy { DefaultRecordingLibraryRepository(this) }
    val recordingScheduleRepository by lazy { RecordingScheduleRepository(this) }
    /**
     * Built from the same schedule repository and recording controller exposed above, so the first
     * access here also creates those two, and all callers share them.
     */
    val scheduleCoordinator by lazy {
        ScheduleCoordinator(
            context = this,
            repository = recordingScheduleRepository,
            recordingController = recordingController
        )
    }
}

/*
 * Holds one observable recording state and drives a recording service through start and stop
 * intents. start and stop set STARTING or STOPPING before sending their intent, and the internal
 * callbacks then set status, file details and byte count as the work proceeds. Each callback
 * copies the current value, so fields it doesn't name carry over, while start rebuilds the state
 * from defaults.
 */
package br.com.drabemex.app.recording

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import br.com.drabemex.app.data.RadioStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RecordingController(context: Context) {
    private val appContext = context.applicationContext

    private val mutableState = MutableStateFlow(RecordingState())
    val state: StateFlow<RecordingState> = mutableState.asStateFlow()

    fun start(station: RadioStation, scheduleId: String? = null): Boolean {
        // A second start while a recording is active returns false and leaves the state untouched.
        if (mutableState.value.isActive) return false

        // State changes before the intent is sent, so observers see STARTING even if the launch
        // fails, and onError then turns it into ERROR.
        mutableState.value = RecordingState(
            status = RecordingStatus.STARTING,
            radioId = station.id,
            radioName = station.name,
            scheduleId = scheduleId,
            message = "Preparando a gravação de ${station.name}."
        )

        val intent = Intent(appContext, RadioRecordingService::class.java)
            .setAction(RadioRecordingService.ACTION_START)
            .putExtra(RadioRecordingService.EXTRA_RADIO_ID, station.id)
            .putExtra(RadioRecordingService.EXTRA_RADIO_NAME, station.name)
            .putExtra(RadioRecordingService.EXTRA_STREAM_URL, station.streamUrl)
            .putExtra(RadioRecordingService.EXTRA_SCHEDULE_ID, scheduleId)

        // Any Throwable from launching the service is reported through onError and returned as
        // false instead of propagating.
        return try {
            ContextCompat.startForegroundService(appContext, intent)
            true
        } catch (e: Throwable) {
            onError("Não foi possível iniciar a gravação.")
            false
        }
    }

    fun stop(scheduleId: String? = null) {
        val current = mutableState.value
        if (!current.isActive) return
        // A scheduled stop only ends the recording it belongs to: with schedule "a" active,
        // stop("b") does nothing, while stop() with no id ends any active recording.
        if (scheduleId != null && scheduleId != current.scheduleId) return
        mutableState.value = current.copy(
            status = RecordingStatus.STOPPING,
            message = "Finalizando a gravação."
        )
        // The scheduleId goes out as given, so a manual stop sends none.
        appContext.startService(
            Intent(appContext, RadioRecordingService::class.java)
                .setAction(RadioRecordingService.ACTION_STOP)
                .putExtra(RadioRecordingService.EXTRA_SCHEDULE_ID, scheduleId)
        )
    }

    fun clearMessage() {
        mutableState.value = mutableState.value.copy(message = null)
    }

    internal fun onRecording(startedAt: Long, fileName: String) {
        mutableState.value = mutableState.value.copy(
            status = RecordingStatus.RECORDING,
            startedAt = startedAt,
            fileName = fileName,
            message = "Gravação iniciada sem interromper o player."
        )
    }

    internal fun onProgress(bytesWritten: Long) {
        mutableState.value = mutableState.value.copy(bytesWritten = bytesWritten)
    }

    internal fun onCompleted(fileName: String, contentUri: String?, bytesWritten: Long) {
        mutableState.value = mutableState.value.copy(
            status = RecordingStatus.COMPLETED,
            bytesWritten = bytesWritten,
            fileName = fileName,
            contentUri = contentUri,
            message = "Gravação salva em Música/Top Radios."
        )
    }

    /**
     * Public, unlike the other callbacks, so start can report launch failures. fileName defaults
     * to the value already in state, but contentUri defaults to null and clears any earlier one.
     */
    fun onError(
        message: String,
        fileName: String? = mutableState.value.fileName,
        contentUri: String? = null
    ) {
        mutableState.value = mutableState.value.copy(
            status = RecordingStatus.ERROR,
            fileName = fileName,
            contentUri = contentUri,
            message = message
        )
    }
}

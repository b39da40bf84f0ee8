/*
 * Persists an auto-play flag and the last played station id in private shared preferences and
 * mirrors both in a StateFlow. The flow is seeded from disk once, at construction; each setter
 * writes the preference, then copies the new value into the current state.
 * shouldStartGeneralAutoPlay then judges a state snapshot.
 */
package br.com.drabemex.app.playback

import android.content.Context
import androidx.core.content.edit
import br.com.drabemex.app.data.RadioStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AutoPlaySettings(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
    /**
     * readState runs during construction, so preferences must stay declared above this line.
     */
    private val mutableState = MutableStateFlow(readState())
    val state: StateFlow<AutoPlaySettingsState> = mutableState.asStateFlow()

    fun setEnabled(enabled: Boolean) {
        preferences.edit { putBoolean(KEY_ENABLED, enabled) }
        mutableState.value = mutableState.value.copy(enabled = enabled)
    }

    fun remember(station: RadioStation) {
        preferences.edit {
            putString(KEY_LAST_STATION_ID, station.id)
        }
        mutableState.value = mutableState.value.copy(lastStationId = station.id)
    }

    private fun readState() = AutoPlaySettingsState(
        enabled = preferences.getBoolean(KEY_ENABLED, false),
        lastStationId = preferences.getString(KEY_LAST_STATION_ID, null)
    )

    private companion object {
        const val PREFERENCES_FILE = "playback_startup"
        const val KEY_ENABLED = "autoplay_enabled"
        const val KEY_LAST_STATION_ID = "last_station_id"
    }
}

/**
 * False if any condition fails, e.g. enabled with a stored id but media already loaded yields
 * false.
 */
fun shouldStartGeneralAutoPlay(
    settings: AutoPlaySettingsState,
    playbackHasMedia: Boolean,
    configuredBluetoothOutputActive: Boolean
): Boolean =
    settings.enabled &&
        settings.lastStationId != null &&
        !playbackHasMedia &&
        !configuredBluetoothOutputActive

/*
 * Holds the radio navigation settings for the session: the chosen mode is kept in private shared
 * preferences so it survives a restart, while the enabled flag and the initial station come from
 * the last play request and live only in memory.
 */
package br.com.drabemex.app.playback

import android.content.Context
import androidx.core.content.edit
import br.com.drabemex.app.data.RadioStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RadioNavigationRepository(context: Context) {
    private val preferences = context.getSharedPreferences("radio-navigation", Context.MODE_PRIVATE)
    /**
     * An unknown stored mode name falls back to FAVORITES.
     */
    private val mutableState = MutableStateFlow(
        RadioNavigationSettings(
            mode = runCatching { RadioNavigationMode.valueOf(preferences.getString(KEY_MODE, null)!!) }
                .getOrDefault(RadioNavigationMode.FAVORITES)
        )
    )
    internal val state: StateFlow<RadioNavigationSettings> = mutableState.asStateFlow()

    fun setMode(mode: RadioNavigationMode) = update(mutableState.value.copy(mode = mode))

    /**
     * Called for each station the user plays, so the navigation queue always holds it.
     */
    fun start(station: RadioStation, mode: RadioNavigationMode, enabled: Boolean) =
        update(RadioNavigationSettings(mode = mode, enabled = enabled, initialStation = station))

    private fun update(settings: RadioNavigationSettings) {
        preferences.edit { putString(KEY_MODE, settings.mode.name) }
        mutableState.value = settings
    }

    private companion object {
        const val KEY_MODE = "mode"
    }
}

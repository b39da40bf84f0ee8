/*
 * Keeps ten per-band equalizer gains and an enabled flag in memory and in private shared
 * preferences. Reading happens once, at construction; every change goes through update, which sets
 * the StateFlow first and then writes both values, with gains stored as a comma-joined string. The
 * constants at the end bound band indices and gains.
 */
package br.com.drabemex.app.playback

import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class EqualizerRepository(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val mutableState = MutableStateFlow(readSettings())
    val state: StateFlow<EqualizerSettings> = mutableState.asStateFlow()

    fun setEnabled(enabled: Boolean) {
        update(mutableState.value.copy(enabled = enabled))
    }

    fun setGain(band: Int, gainDb: Int) {
        // Out-of-range band indices are silently ignored.
        if (band !in TEN_BAND_FREQUENCIES_HZ.indices) return
        val gains = mutableState.value.gainsDb.toMutableList()
        // Clamps, e.g. 20 becomes 12 and -15 becomes -12.
        gains[band] = gainDb.coerceIn(EQUALIZER_GAIN_MIN_DB, EQUALIZER_GAIN_MAX_DB)
        update(mutableState.value.copy(gainsDb = gains))
    }

    fun reset() {
        // Rebuilds from EqualizerSettings defaults, carrying over only the enabled flag.
        update(EqualizerSettings(enabled = mutableState.value.enabled))
    }

    private fun update(settings: EqualizerSettings) {
        mutableState.value = settings
        preferences.edit {
            putBoolean(KEY_ENABLED, settings.enabled)
            putString(KEY_GAINS, settings.gainsDb.joinToString(","))
        }
    }

    private fun readSettings(): EqualizerSettings {
        // Unparsable entries are dropped; if nothing is stored or the remaining count isn't ten,
        // every band falls back to 0 dB, e.g. "1,x,3" leaves two values and resets.
        val gains = preferences.getString(KEY_GAINS, null)
            ?.split(',')
            ?.mapNotNull(String::toIntOrNull)
            ?.takeIf { it.size == TEN_BAND_FREQUENCIES_HZ.size }
            ?: List(TEN_BAND_FREQUENCIES_HZ.size) { 0 }
        return EqualizerSettings(
            enabled = preferences.getBoolean(KEY_ENABLED, false),
            gainsDb = gains.map { it.coerceIn(EQUALIZER_GAIN_MIN_DB, EQUALIZER_GAIN_MAX_DB) }
        )
    }

    private companion object {
        const val PREFERENCES_NAME = "top_radios_equalizer"
        const val KEY_ENABLED = "enabled"
        const val KEY_GAINS = "gains"
    }
}

/** Frequências padronizadas do equalizador de 10 bandas. */
val TEN_BAND_FREQUENCIES_HZ = intArrayOf(
    31, 62, 125, 250, 500, 1_000, 2_000, 4_000, 8_000, 16_000
)

/** Limites de ganho de cada banda, em dB. */
const val EQUALIZER_GAIN_MIN_DB = -12
const val EQUALIZER_GAIN_MAX_DB = 12

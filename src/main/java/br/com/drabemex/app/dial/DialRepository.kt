/*
 * Keeps the dial settings in a private SharedPreferences file and exposes them as a StateFlow. The
 * constructor reads every key once and replaces missing or unreadable values with defaults. Each
 * setter copies the current DialSettings and passes the copy to update, which writes all keys and
 * then publishes the new value. Observers therefore see a value only after it has been handed to
 * the preferences editor.
 */
package br.com.drabemex.app.dial

import android.content.Context
import androidx.core.content.edit
import br.com.drabemex.app.data.RadioStation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DialRepository(context: Context) {
    private val preferences = context.getSharedPreferences("future-dial", Context.MODE_PRIVATE)
    /**
     * An unknown enum name makes valueOf throw, so runCatching falls back to the default: a stored
     * band of "XYZ" loads as FM. Coordinates are stored as strings, so an unparseable one gets its
     * default, and a point that fails valid becomes DialPoint().
     */
    private val mutableState = MutableStateFlow(
        DialSettings(
            active = preferences.getBoolean("active", false),
            band = runCatching { DialBand.valueOf(preferences.getString("band", DialBand.FM.name)!!) }
                .getOrDefault(DialBand.FM),
            point = DialPoint(
                latitude = preferences.getString("latitude", null)?.toDoubleOrNull() ?: -14.235,
                longitude = preferences.getString("longitude", null)?.toDoubleOrNull() ?: -51.9253
            ).takeIf(DialPoint::valid) ?: DialPoint(),
            regionLabel = preferences.getString("region", "Brasil") ?: "Brasil",
            stationId = preferences.getString("station", null),
            keepScreenOn = preferences.getBoolean("keepScreenOn", false),
            appearance = runCatching { DialAppearance.valueOf(preferences.getString("appearance", DialAppearance.AUTOMATIC.name)!!) }
                .getOrDefault(DialAppearance.AUTOMATIC),
            logoStyle = runCatching { DialLogoStyle.valueOf(preferences.getString("logoStyle", DialLogoStyle.BESIDE.name)!!) }
                .getOrDefault(DialLogoStyle.BESIDE)
        )
    )

    /**
     * Read-only view, so the value changes only through update.
     */
    val state: StateFlow<DialSettings> = mutableState.asStateFlow()

    fun setActive(value: Boolean) = update(state.value.copy(active = value))
    /**
     * Switching band also clears the remembered station id.
     */
    fun setBand(value: DialBand) = update(state.value.copy(band = value, stationId = null))
    fun setKeepScreenOn(value: Boolean) = update(state.value.copy(keepScreenOn = value))
    fun setAppearance(value: DialAppearance) = update(state.value.copy(appearance = value))
    fun setLogoStyle(value: DialLogoStyle) = update(state.value.copy(logoStyle = value))
    fun setPoint(point: DialPoint, label: String) {
        // An invalid point is ignored entirely, so its label is not stored either.
        if (!point.valid) return
        update(state.value.copy(point = point, regionLabel = label.take(100), stationId = null))
    }

    fun remember(station: RadioStation) {
        // Stations for which dialBand returns null are not remembered.
        val band = dialBand(station) ?: return
        // Skips the preferences write when this station is already remembered on the same band.
        if (state.value.stationId == station.id && state.value.band == band) return
        update(state.value.copy(band = band, stationId = station.id))
    }

    /**
     * Rewrites every key, not just the one that changed. Doubles go in as strings to match how the
     * constructor parses them, and a null station id clears the stored one.
     */
    private fun update(value: DialSettings) {
        preferences.edit {
            putBoolean("active", value.active)
            putString("band", value.band.name)
            putString("latitude", value.point.latitude.toString())
            putString("longitude", value.point.longitude.toString())
            putString("region", value.regionLabel)
            putString("station", value.stationId)
            putBoolean("keepScreenOn", value.keepScreenOn)
            putString("appearance", value.appearance.name)
            putString("logoStyle", value.logoStyle.name)
        }
        mutableState.value = value
    }
}

/*
 * Immutable snapshot of auto-play settings; defaults mean disabled with no station.
 */
package br.com.drabemex.app.playback

data class AutoPlaySettingsState(
    val enabled: Boolean = false,
    val lastStationId: String? = null
)

/*
 * Equalizer state is disabled by default, with one zero-decibel gain for each band frequency.
 */
package br.com.drabemex.app.playback

data class EqualizerSettings(
    val enabled: Boolean = false,
    val gainsDb: List<Int> = List(TEN_BAND_FREQUENCIES_HZ.size) { 0 }
)

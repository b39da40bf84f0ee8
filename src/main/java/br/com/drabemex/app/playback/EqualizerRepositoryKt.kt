package br.com.drabemex.app.playback

/** Frequências padronizadas do equalizador de 10 bandas. */
val TEN_BAND_FREQUENCIES_HZ = intArrayOf(
    31, 62, 125, 250, 500, 1_000, 2_000, 4_000, 8_000, 16_000
)

/** Limites de ganho de cada banda, em dB. */
const val EQUALIZER_GAIN_MIN_DB = -12
/**
 * Applied both when setting a gain and when reading stored gains.
 */
const val EQUALIZER_GAIN_MAX_DB = 12

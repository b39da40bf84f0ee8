package br.com.drabemex.app.schedule

/**
 * Minutes in one day: 24 * 60 = 1440.
 */
internal const val MINUTES_PER_DAY = 24 * 60

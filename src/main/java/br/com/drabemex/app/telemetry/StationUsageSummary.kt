/*
 * Serializable per-station counters; defaults let absent fields decode as zero or empty.
 */
package br.com.drabemex.app.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class StationUsageSummary(
    val selected: Int = 0,
    val confirmedListening: Int = 0,
    val failures: Map<String, Int> = emptyMap(),
)

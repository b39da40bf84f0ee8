/*
 * Serializable usage record for one date; an absent stations field decodes as an empty map.
 */
package br.com.drabemex.app.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class DailyUsageSummary(
    val date: String,
    val stations: Map<String, StationUsageSummary> = emptyMap(),
)

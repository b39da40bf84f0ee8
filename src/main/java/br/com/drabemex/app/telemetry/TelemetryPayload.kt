/*
 * Serializable telemetry upload carrying app and Android versions, send time and per-day usage
 * summaries.
 */
package br.com.drabemex.app.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class TelemetryPayload(
    val schemaVersion: Int = 1,
    val appVersion: String,
    val androidMajor: Int,
    val sentAt: String,
    val days: List<DailyUsageSummary>,
)

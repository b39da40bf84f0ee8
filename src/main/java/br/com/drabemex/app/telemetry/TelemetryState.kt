/*
 * Immutable snapshot of consent, pending station entries and last successful send time.
 */
package br.com.drabemex.app.telemetry

data class TelemetryState(
    val enabled: Boolean = false,
    val pendingStationSummaries: Int = 0,
    val lastSentAt: Long? = null
)

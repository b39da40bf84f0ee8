/*
 * Kinds of usage event that are counted per station in daily summaries.
 */
package br.com.drabemex.app.telemetry

enum class UsageEvent {
    SELECTED,
    CONFIRMED_LISTENING,
    FAILURE
}

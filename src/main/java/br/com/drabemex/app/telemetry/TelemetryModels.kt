/*
 * Keeps per-day, per-station usage counts as immutable lists of DailyUsageSummary. addUsageEvent
 * returns a new list with one counter bumped and the day and station limits applied.
 * subtractSentUsage takes a list that was uploaded and returns what is still unsent.
 */
package br.com.drabemex.app.telemetry

internal fun addUsageEvent(
    days: List<DailyUsageSummary>,
    date: String,
    stationId: String,
    event: UsageEvent,
    failureCategory: String? = null,
): List<DailyUsageSummary> {
    // If two entries share a date, the later one wins.
    val byDate = days.associateBy { it.date }.toMutableMap()
    val day = byDate[date] ?: DailyUsageSummary(date = date)
    val byStation = day.stations.toMutableMap()
    val station = byStation[stationId] ?: StationUsageSummary()

    byStation[stationId] = when (event) {
        UsageEvent.SELECTED -> station.copy(selected = (station.selected + 1).coerceAtMost(MAX_COUNTER))
        UsageEvent.CONFIRMED_LISTENING -> station.copy(
            confirmedListening = (station.confirmedListening + 1).coerceAtMost(MAX_COUNTER),
        )
        UsageEvent.FAILURE -> {
            // A failure with no category is counted under "other".
            val category = failureCategory ?: "other"
            station.copy(failures = station.failures.toMutableMap().apply {
                this[category] = ((this[category] ?: 0) + 1).coerceAtMost(MAX_COUNTER)
            })
        }
    }

    // Keep only the most recently inserted stations of the day.
    val boundedStations = byStation
        .entries
        .toList()
        .takeLast(MAX_STATIONS_PER_DAY)
        .associate { it.key to it.value }
    byDate[date] = day.copy(stations = boundedStations)
    // Dates are sorted as plain strings, and only the last 14 are kept, which can drop the day
    // just updated.
    return byDate.values.sortedBy { it.date }.takeLast(MAX_DAYS)
}

// Removes already-sent counts from the current summaries, dropping stations and days left empty.
internal fun subtractSentUsage(
    current: List<DailyUsageSummary>,
    sent: List<DailyUsageSummary>,
): List<DailyUsageSummary> {
    val sentByDate = sent.associateBy { it.date }
    return current.mapNotNull { day ->
        val sentDay = sentByDate[day.date] ?: return@mapNotNull day
        val stations = day.stations.mapNotNull { (stationId, summary) ->
            val sentStation = sentDay.stations[stationId] ?: return@mapNotNull stationId to summary
            val remaining = StationUsageSummary(
                selected = (summary.selected - sentStation.selected).coerceAtLeast(0),
                confirmedListening = (summary.confirmedListening - sentStation.confirmedListening).coerceAtLeast(0),
                failures = summary.failures.mapValues { (category, value) ->
                    (value - (sentStation.failures[category] ?: 0)).coerceAtLeast(0)
                }.filterValues { it > 0 },
            )
            // A station is kept only if some count stays above zero.
            remaining.takeIf { it.selected > 0 || it.confirmedListening > 0 || it.failures.isNotEmpty() }
                ?.let { stationId to it }
        }.toMap()
        day.copy(stations = stations).takeIf { it.stations.isNotEmpty() }
    }
}

/**
 * Accepts 1 to 100 characters: Unicode letters or digits, '-', '_' and '.'.
 */
internal fun validTelemetryStationId(value: String): Boolean =
    value.length in 1..100 && value.all { character ->
        character.isLetterOrDigit() || character == '-' || character == '_' || character == '.'
    }

private const val MAX_DAYS = 14
private const val MAX_STATIONS_PER_DAY = 500
/**
 * Counters saturate, so 10,000 plus one stays 10,000.
 */
private const val MAX_COUNTER = 10_000

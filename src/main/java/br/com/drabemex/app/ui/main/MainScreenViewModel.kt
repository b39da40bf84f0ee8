package br.com.drabemex.app.ui.main

import br.com.drabemex.app.data.RadioStation
import java.text.Collator
import java.text.Normalizer
import java.time.OffsetDateTime
import java.util.Locale

// Intervalo mínimo de seis horas entre verificações de atualização do app.
private const val APP_UPDATE_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1_000L
// Rádios criadas há menos de sete dias contam como novas.
private const val NEW_RADIO_WINDOW_MS = 7 * 24 * 60 * 60 * 1_000L

fun filterAndSortStations(stations: List<RadioStation>, query: String, sort: RadioSort, type: RadioTypeFilter, favoritesOnly: Boolean): List<RadioStation> {
    val normalizedQuery = query.normalizedForSearch()
    val collator = Collator.getInstance(Locale.forLanguageTag("pt-BR"))
    val filtered = stations.filter { station ->
        val typeMatches = when (type) { RadioTypeFilter.ALL -> true; RadioTypeFilter.FM -> station.broadcastType.equals("fm", ignoreCase = true); RadioTypeFilter.WEB -> station.broadcastType.equals("web", ignoreCase = true) }
        // Fields are joined with spaces, so a query can match across field boundaries.
        val searchable = listOf(station.name, station.city, station.state, station.region, station.dialLabel, station.genres.joinToString(" ")).joinToString(" ").normalizedForSearch()
        (!favoritesOnly || station.favorite) && typeMatches && (normalizedQuery.isBlank() || searchable.contains(normalizedQuery))
    }
    return when (sort) {
        RadioSort.NAME -> filtered.sortedWith { left, right -> collator.compare(left.name, right.name) }
        // Right is compared before left so the newest come first; missing or unparseable dates
        // become 0 and sort last.
        RadioSort.NEWEST -> filtered.sortedWith { left, right -> val dateCompare = compareValues(parseCreatedAt(right.createdAt), parseCreatedAt(left.createdAt)); if (dateCompare != 0) dateCompare else collator.compare(left.name, right.name) }
        // Stations without a frequency sort after all others, since false orders before true; ties
        // fall back to name.
        RadioSort.FREQUENCY -> filtered.sortedWith { left, right -> var compare = compareValues(left.frequency == null, right.frequency == null); if (compare == 0) compare = compareValues(left.frequency ?: Double.MAX_VALUE, right.frequency ?: Double.MAX_VALUE); if (compare != 0) compare else collator.compare(left.name, right.name) }
    }
}

fun isNewRadio(station: RadioStation, nowEpochMillis: Long = System.currentTimeMillis()): Boolean {
    val createdAt = parseCreatedAt(station.createdAt)
    // Zero means a missing or unparseable date; future dates never count as new.
    return createdAt > 0 && createdAt <= nowEpochMillis && nowEpochMillis - createdAt < NEW_RADIO_WINDOW_MS
}

private fun parseCreatedAt(value: String?): Long = if (value == null) 0L else runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrDefault(0L)

/**
 * NFD splits accented letters into base letter plus mark, and the marks are then dropped, so "São"
 * and "sao" both become "sao".
 */
fun String.normalizedForSearch(): String = Normalizer.normalize(this, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase(Locale.forLanguageTag("pt-BR"))

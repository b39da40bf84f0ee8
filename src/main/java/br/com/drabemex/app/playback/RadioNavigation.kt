/*
 * Builds the ordered station list used to step between radios, and picks the next or previous
 * entry from it, wrapping at both ends.
 */
package br.com.drabemex.app.playback

import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.dial.DialSettings
import br.com.drabemex.app.dial.dialQueue
import java.text.Collator
import java.util.Locale

internal fun radioNavigationQueue(
    stations: List<RadioStation>,
    settings: RadioNavigationSettings,
    dial: DialSettings = DialSettings(),
): List<RadioStation> = if (dial.active) dialQueue(stations, dial) else if (!settings.enabled) emptyList() else {
    val initial = settings.initialStation
    val collator = Collator.getInstance(Locale.forLanguageTag("pt-BR"))
    (
        stations.filter { settings.mode == RadioNavigationMode.ALL || it.favorite || it.id == initial?.id } +
            // The initial station is appended only when it is not already among the stations
            listOfNotNull(initial?.takeUnless { selected -> stations.any { it.id == selected.id } })
        ).distinctBy(RadioStation::id)
        .sortedWith { left, right ->
            val names = collator.compare(left.name, right.name)
            // Equal names under pt-BR collation fall back to id, keeping the order stable.
            if (names != 0) names else left.id.compareTo(right.id)
        }
}

internal fun adjacentRadio(
    queue: List<RadioStation>,
    currentId: String?,
    forward: Boolean,
): RadioStation? {
    val choices = queue.filterNot { it.id == currentId }
    // A queue holding only the current station has no neighbour.
    if (choices.isEmpty()) return null
    val current = queue.indexOfFirst { it.id == currentId }
    // When the current id is null or absent, forward starts at the first station and backward at
    // the last.
    return if (current < 0) {
        if (forward) choices.first() else choices.last()
    } else {
        // floorMod wraps: index 0 stepping back in a queue of 3 gives 2.
        queue[Math.floorMod(current + if (forward) 1 else -1, queue.size)]
    }
}

/*
 * Places the catalog's stations on the dial: the band of each station, the frequency key under
 * which stations share one dial position, and the queue of tunable stations for a band, where each
 * frequency is held by the remembered station, else by the station nearest the dial point.
 */
package br.com.drabemex.app.dial

import br.com.drabemex.app.data.RadioStation
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The band from the broadcast type ("fm"/"am"), else from the frequency unit ("MHz"/"kHz"). A
 * station without a frequency, or with one outside the band's scale, has no dial and gives null.
 */
fun dialBand(station: RadioStation): DialBand? {
    val frequency = station.frequency ?: return null
    val band = DialBand.entries.firstOrNull { it.name.equals(station.broadcastType, ignoreCase = true) }
        ?: DialBand.entries.firstOrNull { it.unit.equals(station.frequencyUnit, ignoreCase = true) }
        ?: return null
    return band.takeIf { frequency in it.minimum..it.maximum }
}

/**
 * Stations with the same band and frequency share one key, e.g. "FM:98.5".
 */
fun frequencyKey(station: RadioStation): String = "${dialBand(station)?.name}:${station.frequency}"

/**
 * One station per frequency of the dial's band, ordered by frequency: the remembered station
 * (dial.stationId) holds its own frequency, the one nearest the dial point holds each other.
 */
fun dialQueue(stations: List<RadioStation>, dial: DialSettings): List<RadioStation> =
    stations.filter { dialBand(it) == dial.band }
        .groupBy(::frequencyKey)
        .map { (_, shared) -> shared.firstOrNull { it.id == dial.stationId } ?: shared.minBy { distanceKm(dial.point, it) } }
        .sortedBy { it.frequency }

/**
 * The remembered station when it is in the dial's band (the queue holds it then, even where a
 * nearer station shares its frequency), else the queue's first; null for an empty band.
 */
fun selectedDialStation(stations: List<RadioStation>, dial: DialSettings): RadioStation? {
    val queue = dialQueue(stations, dial)
    return queue.firstOrNull { it.id == dial.stationId } ?: queue.firstOrNull()
}

/**
 * Every station of the dial's band under key, nearest to the dial point first.
 */
fun dialCandidates(stations: List<RadioStation>, dial: DialSettings, key: String): List<RadioStation> =
    stations.filter { dialBand(it) == dial.band && frequencyKey(it) == key }
        .sortedBy { distanceKm(dial.point, it) }

/**
 * Great-circle (haversine) distance in km; a station without coordinates is infinitely far.
 */
fun distanceKm(point: DialPoint, station: RadioStation): Double {
    val latitude = station.latitude ?: return Double.POSITIVE_INFINITY
    val longitude = station.longitude ?: return Double.POSITIVE_INFINITY
    val deltaLatitude = Math.toRadians(latitude - point.latitude)
    val deltaLongitude = Math.toRadians(longitude - point.longitude)
    val a = sin(deltaLatitude / 2) * sin(deltaLatitude / 2) +
        cos(Math.toRadians(point.latitude)) * cos(Math.toRadians(latitude)) *
        sin(deltaLongitude / 2) * sin(deltaLongitude / 2)
    return 2 * EARTH_RADIUS_KM * asin(min(1.0, sqrt(a)))
}

private const val EARTH_RADIUS_KM = 6371.0

/*
 * Checks the dial job through DialRepository: the queue of a band, the selected station, the nearest
 * candidate on a shared frequency, and the stations and points that the dial leaves out.
 */
package br.com.drabemex.app.dial

import androidx.test.core.app.ApplicationProvider
import br.com.drabemex.app.data.RadioStation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialTest {
    private val repository = DialRepository(ApplicationProvider.getApplicationContext())
    private val recife = station("recife-fm", "fm", 98.5, "MHz", -8.05, -34.9)
    private val saoPaulo = station("sp-fm", "fm", 98.5, "MHz", -23.55, -46.63)
    private val lowFm = station("sp-low", "fm", 80.7, "MHz", -23.6, -46.7)
    private val am = station("sp-am", "am", 1020.0, "kHz", -23.55, -46.63)
    private val web = station("web", "web", null, null, -23.55, -46.63)
    private val stations = listOf(recife, saoPaulo, am, lowFm, web)

    @Test
    fun tunesTheNearestStationPerFrequency() {
        repository.setPoint(DialPoint(-23.5, -46.6), "São Paulo")
        assertEquals(listOf(lowFm, saoPaulo), dialQueue(stations, repository.state.value))
        assertEquals(lowFm, selectedDialStation(stations, repository.state.value))
        repository.remember(saoPaulo)
        assertEquals(saoPaulo, selectedDialStation(stations, repository.state.value))
        assertEquals(listOf(saoPaulo, recife), dialCandidates(stations, repository.state.value, frequencyKey(recife)))
        // A farther candidate, once remembered, holds the shared frequency in the queue.
        repository.remember(recife)
        assertEquals(listOf(lowFm, recife), dialQueue(stations, repository.state.value))
        repository.remember(am)
        assertEquals(DialBand.AM, repository.state.value.band)
        assertEquals(am, selectedDialStation(stations, repository.state.value))
        assertEquals(repository.state.value, DialRepository(ApplicationProvider.getApplicationContext()).state.value)
    }

    @Test
    fun leavesOutWhatIsNotOnTheDial() {
        assertNull(dialBand(web))
        assertNull(dialBand(station("no-frequency", "fm", null, "MHz", 0.0, 0.0)))
        val before = repository.state.value
        repository.setPoint(DialPoint(91.0, 0.0), "Fora")
        assertEquals(before, repository.state.value)
        repository.setBand(DialBand.AM)
        assertNull(selectedDialStation(listOf(recife, web), repository.state.value))
    }

    private fun station(id: String, type: String, frequency: Double?, unit: String?, latitude: Double, longitude: Double) =
        RadioStation(
            id, id, null, null, null, null, type, frequency, unit, id, latitude, longitude, emptyList(),
            null, null, "https://streams.example/$id", false, null, null, false
        )
}

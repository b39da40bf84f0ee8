/*
 * The rules the main screen's lists rest on: filterAndSortStations' search, filters and sorts,
 * isNewRadio's seven-day window, and the refusals of MainScreenViewModel.createSchedule.
 */
package br.com.drabemex.app.ui.main

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import br.com.drabemex.app.DrabeMexApplication
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.playback.bindPlaybackService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/**
 * Checks the pure rules behind the main screen's lists and the schedule refusals on a small
 * station list. filterAndSortStations is called with a query, a sort, a type filter and a
 * favourites-only flag, and the tests compare the resulting names. isNewRadio is checked against
 * one fixed instant. The schedule test builds a MainScreenViewModel from the application's shared
 * repositories and toggles the exact-alarm permission through ShadowAlarmManager. It then reads
 * each outcome from uiState.scheduleMessage.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenRulesTest {

    /**
     * Builds a RadioStation with only the fields these rules read set; the rest are null or empty,
     * and the stream URL is derived from the id.
     */
    private fun station(
        id: String,
        name: String,
        city: String? = null,
        type: String = "fm",
        frequency: Double? = null,
        createdAt: String? = null,
        favorite: Boolean = false,
        genres: List<String> = emptyList(),
    ) = RadioStation(
        id = id, name = name, city = city, state = null, region = null, country = null,
        broadcastType = type, frequency = frequency, frequencyUnit = null, dialLabel = "",
        latitude = null, longitude = null, genres = genres, logoUrl = null, websiteUrl = null,
        streamUrl = "https://streams.example/$id", metadataAvailable = false,
        createdAt = createdAt, updatedAt = null, favorite = favorite,
    )

    /**
     * The fixture covers a city match (Zeta FM), a web favourite tagged Forró with no date or
     * frequency (Água Viva), and two stations sharing 89.5 (Bela Rádio, Alfa). Alfa's createdAt
     * cannot be read as a date.
     */
    private val stations = listOf(
        station("1", "Zeta FM", city = "São Paulo", frequency = 101.1, createdAt = "2026-01-02T00:00:00Z"),
        station("2", "Água Viva", type = "web", genres = listOf("Forró"), favorite = true),
        station("3", "Bela Rádio", city = "Recife", frequency = 89.5, createdAt = "2026-03-01T00:00:00Z"),
        station("4", "Alfa", frequency = 89.5, createdAt = "sem data"),
    )

    private fun names(result: List<RadioStation>) = result.map { it.name }

    @Test
    fun searchIgnoresAccentsAndCaseAcrossFields() {
        // Matching ignores accents and case: "SAO paulo" finds city "São Paulo", and "forro" finds
        // the genre "Forró".
        assertEquals(listOf("Zeta FM"), names(filterAndSortStations(stations, "SAO paulo", RadioSort.NAME, RadioTypeFilter.ALL, false)))
        assertEquals(listOf("Água Viva"), names(filterAndSortStations(stations, "forro", RadioSort.NAME, RadioTypeFilter.ALL, false)))
    }

    @Test
    fun typeAndFavoriteFiltersNarrowTheList() {
        assertEquals(listOf("Água Viva"), names(filterAndSortStations(stations, "", RadioSort.NAME, RadioTypeFilter.WEB, false)))
        // Three of the four stations keep the default type "fm", so the FM filter leaves three.
        assertEquals(3, filterAndSortStations(stations, "", RadioSort.NAME, RadioTypeFilter.FM, false).size)
        assertEquals(listOf("Água Viva"), names(filterAndSortStations(stations, "", RadioSort.NAME, RadioTypeFilter.ALL, true)))
    }

    /**
     * NEWEST puts Bela Rádio (March) before Zeta FM (January), then the undated Água Viva and the
     * unreadable Alfa. FREQUENCY puts Alfa before Bela Rádio at 89.5 by name.
     */
    @Test
    fun sortsByPortugueseNameNewestAndFrequency() {
        // The Portuguese collator puts "Água" with the A's, not after "Z".
        assertEquals(
            listOf("Água Viva", "Alfa", "Bela Rádio", "Zeta FM"),
            names(filterAndSortStations(stations, "", RadioSort.NAME, RadioTypeFilter.ALL, false))
        )
        // Missing and unreadable dates go last, by name.
        assertEquals(
            listOf("Bela Rádio", "Zeta FM", "Água Viva", "Alfa"),
            names(filterAndSortStations(stations, "", RadioSort.NEWEST, RadioTypeFilter.ALL, false))
        )
        // Equal frequencies fall back to name; no frequency goes last.
        assertEquals(
            listOf("Alfa", "Bela Rádio", "Zeta FM", "Água Viva"),
            names(filterAndSortStations(stations, "", RadioSort.FREQUENCY, RadioTypeFilter.ALL, false))
        )
    }

    @Test
    fun newRadioMeansCreatedWithinTheLastSevenDays() {
        // The reference instant is midnight UTC on 2026-03-05.
        val now = java.time.OffsetDateTime.parse("2026-03-05T00:00:00Z").toInstant().toEpochMilli()
        // Bela Rádio was created four days before the reference instant, so it counts as new.
        assertTrue(isNewRadio(stations[2], now))
        // Eight days before the reference instant is outside the window.
        assertFalse(isNewRadio(station("5", "Velha", createdAt = "2026-02-25T00:00:00Z"), now))
        // A creation date after the reference instant does not count as new.
        assertFalse(isNewRadio(station("6", "Futura", createdAt = "2026-03-06T00:00:00Z"), now))
        // An unreadable createdAt never counts as new.
        assertFalse(isNewRadio(stations[3], now))
    }

    @Test
    fun createScheduleRefusesWithoutPermissionDaysOrSpan() {
        val application = ApplicationProvider.getApplicationContext<DrabeMexApplication>()
        // Exact alarms are refused before the view model is built, so the first createSchedule
        // must stop at the permission message.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val service = bindPlaybackService(application)
        val viewModel = newViewModel(application)
        val scope = CoroutineScope(Dispatchers.Main)
        // This empty collector keeps uiState subscribed for the whole test; the scope is cancelled
        // at the end.
        scope.launch { viewModel.uiState.collect { } }
        val radio = stations[0]

        viewModel.createSchedule(radio, 60, 120, setOf(1))
        assertEquals("Permita alarmes e lembretes para programar a gravação no horário escolhido.", message(viewModel))

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Changing the shadow alone is not enough: the view model must be told to read the
        // permission again before the next attempt.
        viewModel.refreshExactAlarmPermission()
        viewModel.createSchedule(radio, 60, 120, emptySet())
        assertEquals("Escolha pelo menos um dia da semana.", message(viewModel))
        // A start equal to the end is refused as having no span.
        viewModel.createSchedule(radio, 60, 60, setOf(1))
        assertEquals("Escolha um horário de fim diferente do início.", message(viewModel))
        // None of the refused attempts may have created a schedule.
        assertTrue(viewModel.uiState.value.schedules.isEmpty())

        viewModel.createSchedule(radio, 60, 120, setOf(1))
        assertEquals("Gravação programada para Zeta FM.", message(viewModel))
        assertEquals(1, viewModel.uiState.value.schedules.size)
        scope.cancel()
        service.destroy()
    }

    /**
     * Idling the main looper lets the work started by createSchedule finish before its message is
     * read.
     */
    private fun message(viewModel: MainScreenViewModel): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return viewModel.uiState.value.scheduleMessage
    }

    /**
     * Uses the application's own repositories, so the view model shares the state the rest of the
     * app sees.
     */
    private fun newViewModel(application: DrabeMexApplication) = MainScreenViewModel(
        application.radioRepository,
        application.topSongsRepository,
        application.appUpdateRepository,
        application.playbackController,
        application.equalizerRepository,
        application.bluetoothAutomationRepository,
        application.recordingController,
        application.recordingLibraryRepository,
        application.recordingScheduleRepository,
        application.scheduleCoordinator,
        application.telemetryRepository,
        application.dialRepository,
    )
}

/*
 * Steps between radios through the session player as RadioPlaybackService joins it: the navigation
 * repository's mode and initial station build the queue, and seek to next/previous plays the
 * neighbour.
 */
package br.com.drabemex.app.playback

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import br.com.drabemex.app.DrabeMexApplication
import br.com.drabemex.app.data.RadioStation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the application and its repositories, so a real ExoPlayer can be built
 * without a device.
 */
@RunWith(RobolectricTestRunner::class)
class RadioNavigationPlayerTest {
    private val app = ApplicationProvider.getApplicationContext<DrabeMexApplication>()
    /**
     * Built fresh for each test instance and released in release(), so no player outlives its
     * test.
     */
    private val exoPlayer = ExoPlayer.Builder(app).build()
    private val stations = listOf(
        station("a", "Alfa", favorite = true),
        station("b", "Beta", favorite = false),
        station("c", "Cidade", favorite = true),
        station("d", "Delta", favorite = false),
    )
    private var offline = false
    /**
     * Each offline step appends the flag handed to playOffline; the third test expects true for
     * next and false for previous.
     */
    private val offlineSteps = mutableListOf<Boolean>()
    /**
     * The lambdas are read at call time, so the queue follows the mode and initial station the
     * repository holds when a seek happens, and the context station is ExoPlayer's current media
     * id.
     */
    private val player = RadioNavigationPlayer(
        player = exoPlayer,
        canNavigateOffline = { offline },
        playOffline = { offlineSteps += it },
        stationQueue = { radioNavigationQueue(stations, app.radioNavigationRepository.state.value) },
        contextStationId = { exoPlayer.currentMediaItem?.mediaId },
    )

    @After
    fun release() = exoPlayer.release()

    @Test
    fun favoritesStepsAmongFavoritesAndThePlayedStationAndWraps() {
        // Beta is no favourite, yet as the played station it joins Alfa and Cidade; in station
        // order the queue is a, b, c.
        play(stations[1], RadioNavigationMode.FAVORITES)
        // From b, next gives c, wraps to a, then returns to b; previous from b then gives a.
        assertEquals(listOf("c", "a", "b"), List(3) { player.seekToNext(); current() })
        assertEquals("a", player.seekToPrevious().let { current() })
    }

    @Test
    fun allStepsThroughEveryStationAndModeSurvivesARestart() {
        app.radioNavigationRepository.setMode(RadioNavigationMode.ALL)
        // A second repository on the same app reads ALL back, so the mode is kept beyond the
        // instance that set it.
        assertEquals(RadioNavigationMode.ALL, RadioNavigationRepository(app).state.value.mode)
        play(stations[0], app.radioNavigationRepository.state.value.mode)
        // In ALL the queue is a, b, c, d: previous from a wraps to d, then gives c; next from c is
        // d.
        assertEquals(listOf("d", "c"), List(2) { player.seekToPrevious(); current() })
        assertEquals("d", player.seekToNext().let { current() })
    }

    @Test
    fun disabledNavigationOffersNoStepWhileOfflineStepsRecordings() {
        play(stations[1], RadioNavigationMode.FAVORITES, enabled = false)
        assertFalse(player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
        offline = true
        // Offline, each seek goes to playOffline instead of moving the player, so the current item
        // stays b.
        player.seekToNext()
        player.seekToPrevious()
        assertEquals(listOf(true, false), offlineSteps)
        assertEquals("b", current())
    }

    /**
     * The repository gets the initial station and mode first, then ExoPlayer takes that station's
     * item, whose id contextStationId reports.
     */
    private fun play(station: RadioStation, mode: RadioNavigationMode, enabled: Boolean = true) {
        app.radioNavigationRepository.start(station, mode, enabled)
        exoPlayer.setMediaItem(station.toMediaItem())
    }

    private fun current() = player.currentMediaItem?.mediaId

    /**
     * Only id, name and favourite vary; the stream URL is built from the id.
     */
    private fun station(id: String, name: String, favorite: Boolean) = RadioStation(
        id = id, name = name, city = null, state = null, region = null, country = null,
        broadcastType = null, frequency = null, frequencyUnit = null, dialLabel = "FM", latitude = null,
        longitude = null, genres = emptyList(), logoUrl = null, websiteUrl = null,
        streamUrl = "https://streams.example/$id.mp3", metadataAvailable = false, createdAt = null,
        updatedAt = null, favorite = favorite,
    )
}

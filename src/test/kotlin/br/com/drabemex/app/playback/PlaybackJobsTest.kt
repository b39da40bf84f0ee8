/*
 * The playback jobs as the app joins them: PlaybackController connects through its SessionToken to
 * RadioPlaybackService (created by Robolectric's service controller and bound as the host would)
 * and plays the stub servers' streams and a recording from MediaStore; offline continuity swaps a
 * stream that goes down for that recording and returns to live when it comes back.
 */
package br.com.drabemex.app.playback

import android.content.ContentValues
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import br.com.drabemex.app.DrabeMexApplication
import br.com.drabemex.app.StubServers
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.recording.RecordingItem
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealTimeAudioTrack::class])
class PlaybackJobsTest {
    private val app = ApplicationProvider.getApplicationContext<DrabeMexApplication>()
    private lateinit var service: ServiceController<RadioPlaybackService>
    private val paulistana = station("sp-paulistana-fm", "Paulistana FM", "https://streams.example/live/sp-paulistana-fm.mp3")
    private val announcements = mutableListOf<DataSource>()

    @Before
    fun bindService() {
        StubServers.start()
        StubServers.control("reset")
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            announcements += source
            ShadowMediaPlayer.MediaInfo(1_000, 0)
        }
        service = bindPlaybackService(app)
    }

    @After
    fun destroyService() {
        service.destroy()
        StubServers.control("reset")
    }

    @Test
    fun playsStationsFromTheirStreams() {
        val controller = app.playbackController
        controller.play(paulistana)
        val state = await("tocando") { it.isPlaying }
        assertEquals("sp-paulistana-fm", state.radioId)
        assertEquals("Paulistana FM", state.title)
        assertEquals("FM · São Paulo · SP", state.subtitle)
        // An HLS station goes through the HLS media source.
        controller.play(station("rec-frevo-fm", "Frevo FM", "https://streams.example/hls/rec-frevo-fm/live.m3u8"))
        assertEquals("rec-frevo-fm", await("HLS tocando") { it.isPlaying && it.radioId == "rec-frevo-fm" }.radioId)
    }

    @Test
    fun nowPlayingFollowsTheStationsTrack() {
        app.playbackController.play(paulistana.copy(metadataAvailable = true))
        val first = await("faixa atual") { it.isPlaying && it.nowPlayingTitle != null }.nowPlayingTitle
        // The stub moves to the next track by its clock; the controller shows it on its next refresh.
        var next = first
        while (next == first) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            next = runBlocking { NowPlayingClient().fetch(paulistana.streamUrl) }?.title
        }
        // The controller's 30 s refresh delay runs on the main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(next, await("próxima faixa") { it.nowPlayingTitle == next }.nowPlayingTitle)
    }

    @Test
    fun playsARecordingAndTogglesPause() {
        val recording = insertRecording("Paulistana FM - 2026-12-01 10-00-00.mp3")
        val controller = app.playbackController
        controller.play(recording)
        assertEquals(recording.id, await("gravação tocando") { it.isPlaying }.recordingId)
        controller.togglePlayPause()
        await("pausa") { !it.isPlaying }
        controller.togglePlayPause()
        await("retomada") { it.isPlaying }
    }

    @Test
    fun offlineContinuityPlaysTheStationsRecordingWhileTheStreamIsDown() {
        val recording = insertRecording("Paulistana FM - 2026-12-01 10-00-00.mp3")
        app.offlineSettings.setEnabled(true)
        val controller = app.playbackController
        controller.play(paulistana)
        await("ao vivo") { it.isPlaying }

        StubServers.control("down?stream=sp-paulistana-fm")
        val offline = await("modo offline", 90_000) { it.isOffline && it.isPlaying }
        assertEquals("sp-paulistana-fm", offline.radioId)
        assertEquals("Offline · ${recording.displayName}", offline.continuityStatus)
        assertEquals(1, announcements.size)

        StubServers.control("up?stream=sp-paulistana-fm")
        val live = await("de volta ao vivo", 120_000) { !it.isOffline && it.isPlaying && announcements.size == 2 }
        assertEquals("sp-paulistana-fm", live.radioId)
        assertFalse(live.continuityStatus.orEmpty().startsWith("Offline"))
    }

    /**
     * A recording as the recording service leaves it in MediaStore, read back through the library.
     */
    private fun insertRecording(name: String): RecordingItem {
        val bytes = File("stubs/audio/loop.mp3").readBytes()
        val uri = app.contentResolver.insert(
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            ContentValues().apply {
                put(MediaStore.Audio.Media.DISPLAY_NAME, name)
                put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
                put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/Top Radios")
                put(MediaStore.Audio.Media.SIZE, bytes.size)
                put(MediaStore.Audio.Media.IS_PENDING, 0)
            },
        )!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        // Robolectric's MediaMetadataRetriever reads no duration: the device's answer is given.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(app, uri),
            MediaMetadataRetriever.METADATA_KEY_DURATION,
            "20000",
        )
        // The main looper keeps running meanwhile: the service's own library load resumes on it.
        val refresh = CoroutineScope(Dispatchers.IO).async { app.recordingLibraryRepository.refresh() }
        await("biblioteca") { refresh.isCompleted }
        return app.recordingLibraryRepository.state.value.items.single { it.uri == uri }
    }

    /**
     * Runs the main looper with the clock moving about as fast as real time, which the live
     * streams need, until the controller's state meets the condition.
     */
    private fun await(what: String, timeoutMs: Long = 30_000, condition: (PlaybackState) -> Boolean): PlaybackState {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition(app.playbackController.state.value)) {
            check(System.currentTimeMillis() < deadline) { "Tempo esgotado ($what): ${app.playbackController.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        return app.playbackController.state.value
    }

    private fun station(id: String, name: String, streamUrl: String) = RadioStation(
        id = id, name = name, city = "São Paulo", state = "SP", region = null, country = null,
        broadcastType = null, frequency = null, frequencyUnit = null, dialLabel = "FM",
        latitude = null, longitude = null, genres = emptyList(), logoUrl = null, websiteUrl = null,
        streamUrl = streamUrl, metadataAvailable = false, createdAt = null, updatedAt = null,
        favorite = false,
    )
}

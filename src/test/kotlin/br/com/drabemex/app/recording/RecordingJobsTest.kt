/*
 * The recording jobs from their entry points against the stub streams: RecordingController.start
 * sends the intent that the host hands to RadioRecordingService (here Robolectric's service
 * controller), the service records into MediaStore and calls back into the same controller; the
 * recordings library then lists, cuts, renames and deletes what was recorded.
 */
package br.com.drabemex.app.recording

import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import br.com.drabemex.app.DrabeMexApplication
import br.com.drabemex.app.StubServers
import br.com.drabemex.app.data.RadioStation
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * Drives real recordings through the app's own RecordingController and RadioRecordingService
 * against the stub servers, and checks the state the controller publishes at each step. The
 * controller changes state at once on start and stop, then sends an intent, which
 * deliverStartedService hands to a Robolectric service. await polls that state while advancing the
 * main looper, because the recording runs on other threads and reports back. The last test then
 * takes the recorded file through the recordings library.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingJobsTest {
    private val app = ApplicationProvider.getApplicationContext<DrabeMexApplication>()
    private val controller = app.recordingController
    /**
     * Stays null until the first intent is delivered. Later intents go to the same service
     * instance, so the stop intent reaches the service that is recording.
     */
    private var service: ServiceController<RadioRecordingService>? = null

    @Before
    fun startStubs() {
        StubServers.start()
    }

    @Test
    fun recordsADirectMp3StreamUntilStopped() {
        // The stub's loop file, against which the recording is compared byte by byte.
        val loop = File("stubs/audio/loop.mp3").readBytes()

        assertTrue(controller.start(station("sp-paulistana-fm", "Paulistana FM", "https://streams.example/live/sp-paulistana-fm.mp3")))
        // start switches the state to STARTING before the service has run at all.
        assertEquals(RecordingStatus.STARTING, controller.state.value.status)
        assertEquals("Preparando a gravação de Paulistana FM.", controller.state.value.message)
        deliverStartedService()
        val recording = await { it.status == RecordingStatus.RECORDING && it.bytesWritten > 0 }
        assertNotNull(recording.startedAt)
        // The name is the station name plus the start time as yyyy-MM-dd HH-mm-ss, with the
        // stream's extension.
        assertTrue(recording.fileName!!.matches(Regex("Paulistana FM - \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.mp3")))
        // Waits for more bytes than at the first check, so the stop arrives while data is still
        // flowing.
        await { it.bytesWritten > recording.bytesWritten }

        controller.stop()
        assertEquals(RecordingStatus.STOPPING, controller.state.value.status)
        // The stop is a second intent, handed to the service that already exists.
        deliverStartedService()
        val completed = await { it.status == RecordingStatus.COMPLETED }
        assertEquals("Gravação salva em Música/Top Radios.", completed.message)
        assertEquals(recording.fileName, completed.fileName)
        val bytes = app.contentResolver.openInputStream(Uri.parse(completed.contentUri))!!.use { it.readBytes() }
        assertEquals(completed.bytesWritten, bytes.size.toLong())
        assertTrue(bytes.size > loop.size / 4)
        // The stub sends its file in a loop from the first byte, so the recording is that loop.
        assertTrue(bytes.indices.all { bytes[it] == loop[it % loop.size] })
    }

    @Test
    fun aStreamThatIsNoAudioEndsWithTheServiceMessage() {
        controller.start(station("json", "Rádio JSON", "https://catalog.example/api/v1/radios"))
        deliverStartedService()

        val failed = await { it.status == RecordingStatus.ERROR }
        assertEquals("O formato de áudio desta rádio ainda não é compatível com gravação.", failed.message)
        // A failed start leaves no file name in the state.
        assertEquals(null, failed.fileName)
    }

    @Test
    fun recordsAnHlsStationKnownOnlyByItsContentType() {
        // Robolectric's MediaExtractor parses nothing and keys every MediaDataSource alike: each
        // downloaded segment is read as the AAC track that the stub's segments hold.
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource("MediaDataSource"),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1),
            File("stubs/audio/seg0.aac").readBytes()
        )
        controller.start(station("rec-frevo-fm", "Frevo FM", "https://streams.example/hls/rec-frevo-fm/live"))
        deliverStartedService()
        // Also stops waiting on ERROR, so a failed HLS start shows up in the next assertion
        // instead of as a 20-second timeout.
        val recording = await { it.status == RecordingStatus.RECORDING && it.bytesWritten > 0 || it.status == RecordingStatus.ERROR }
        assertEquals(RecordingStatus.RECORDING, recording.status)
        // The HLS recording is saved as .m4a, whereas the direct MP3 stream kept .mp3.
        assertTrue(recording.fileName!!.endsWith(".m4a"))

        controller.stop()
        deliverStartedService()
        val completed = await { it.status == RecordingStatus.COMPLETED }
        assertEquals(recording.fileName, completed.fileName)
    }

    @Test
    fun libraryListsCutsRenamesAndDeletesARecording() = runBlocking {
        val library = app.recordingLibraryRepository
        library.initialize()
        assertTrue(library.state.value.items.isEmpty())
        controller.start(station("rj-maravilha-fm", "Maravilha FM", "https://streams.example/live/rj-maravilha-fm.aac"))
        deliverStartedService()
        await { it.bytesWritten > 0 }
        Thread.sleep(1_500)
        controller.stop()
        deliverStartedService()
        val completed = await { it.status == RecordingStatus.COMPLETED }

        // The UI refreshes the library when a recording ends.
        library.refresh()
        val recorded = library.state.value.items.single()
        assertEquals(completed.fileName, recorded.displayName)
        assertEquals("Maravilha FM", recorded.radioName)
        assertEquals("AAC", recorded.formatLabel)

        // Robolectric's MediaStore keeps no duration and its MediaMetadataRetriever reads none:
        // the device's answer for this file is given here.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(app, recorded.uri),
            MediaMetadataRetriever.METADATA_KEY_DURATION,
            "3000"
        )
        library.refresh()
        val item = library.state.value.items.single()
        assertEquals(3_000L, item.durationMs)
        // 1,500 to 3,000 ms is 1.5 s, under the 2-second minimum, so trim fails with the message
        // the screen shows.
        val tooShort = runCatching { library.trim(item, 1_500, 3_000) }.exceptionOrNull()
        assertEquals("Escolha pelo menos 2 segundos para o recorte.", tooShort?.message)

        // Transformer runs on the main looper, as from the screen.
        val cut = CoroutineScope(Dispatchers.Main).async { library.trim(item, 500, 2_800) }
        // Polling through awaitTrue advances the main looper that the async trim runs on. await
        // afterwards returns at once and rethrows if the cut failed.
        awaitTrue { cut.isCompleted }
        cut.await()
        // The cut is saved as a new item next to the source.
        val trimmed = library.state.value.items.single { it.id != item.id }
        assertTrue(trimmed.displayName.startsWith("Maravilha FM - recorte - "))
        assertEquals("M4A", trimmed.formatLabel)

        library.rename(item, "Samba da manhã")
        // Renaming keeps the file's .aac extension.
        assertEquals("Samba da manhã.aac", library.state.value.items.single { it.id == item.id }.displayName)
        library.delete(item)
        // Deleting the source leaves only the cut.
        assertEquals(listOf(trimmed.id), library.state.value.items.map { it.id })
    }

    /**
     * Hands the intent that the app sent to the service, as Android would.
     */
    private fun deliverStartedService() {
        val intent: Intent = shadowOf(app).nextStartedService
        // The first delivery builds and creates the service with start id 1. Every later delivery
        // reuses it with start id 2.
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(RadioRecordingService::class.java, intent).create().startCommand(0, 1)
    }

    private fun await(condition: (RecordingState) -> Boolean): RecordingState {
        awaitTrue { condition(controller.state.value) }
        return controller.state.value
    }

    /**
     * Waits up to 20 s. Each round moves the main looper 50 ms ahead and sleeps 50 ms of real
     * time, because callbacks posted to the main looper run only when it is advanced, while the
     * recording threads run on the wall clock. On timeout, check throws IllegalStateException
     * carrying the last state.
     */
    private fun awaitTrue(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Tempo esgotado: ${controller.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /**
     * A station with only id, name, dial label and stream URL set; every other field is null,
     * empty or false.
     */
    private fun station(id: String, name: String, streamUrl: String) = RadioStation(
        id = id, name = name, city = null, state = null, region = null, country = null,
        broadcastType = null, frequency = null, frequencyUnit = null, dialLabel = name,
        latitude = null, longitude = null, genres = emptyList(), logoUrl = null, websiteUrl = null,
        streamUrl = streamUrl, metadataAvailable = false, createdAt = null, updatedAt = null,
        favorite = false
    )
}

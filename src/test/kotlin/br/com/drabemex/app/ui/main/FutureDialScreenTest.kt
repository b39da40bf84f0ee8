/*
 * Drives the Future Dial on MainActivity over the stub servers' catalog, one test a job: entering
 * car mode, the bands, tuning by the scale and by a memory, next/previous around the queue, the
 * shared-frequency candidates, the region map, keep-screen-on and the way back.
 */
package br.com.drabemex.app.ui.main

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import br.com.drabemex.app.DrabeMexApplication
import br.com.drabemex.app.MainActivity
import br.com.drabemex.app.StubServers
import br.com.drabemex.app.dial.DialBand
import br.com.drabemex.app.dial.DialPoint
import br.com.drabemex.app.playback.RadioPlaybackService
import br.com.drabemex.app.playback.bindPlaybackService
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FutureDialScreenTest {
    private val app get() = ApplicationProvider.getApplicationContext<DrabeMexApplication>()
    private var service: ServiceController<RadioPlaybackService>? = null

    /**
     * Before the activity starts: the stubs (with no update on offer, so no dialog covers the
     * screen) and the playback service bound as the host would.
     */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            StubServers.start()
            StubServers.control("down?host=app-updates.example")
            service = bindPlaybackService(app)
        }

        override fun after() {
            service?.destroy()
            StubServers.control("reset")
        }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 15_000) =
        rule.waitUntil(timeoutMs) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun onDisplay(text: String) = hasText(text) and hasAnyAncestor(hasTestTag("dial-display"))

    private fun inDialog(matcher: SemanticsMatcher) = rule.onNode(matcher and hasAnyAncestor(isDialog()))

    private fun awaitRadio(id: String) =
        rule.waitUntil(30_000) { app.playbackController.state.value.radioId == id }

    /** Waits for the catalog, taps the car button and waits for the dial's first station. */
    private fun enterCarMode() {
        rule.waitUntil(15_000) { app.radioRepository.state.value.initialized }
        rule.onNodeWithContentDescription("Modo carro - Future Dial").performClick()
        waitFor(onDisplay("Paulistana FM"))
    }

    @Test
    fun carModeShowsTheRegionsFmQueueWithTheSelectedStation() {
        enterCarMode()
        rule.onNodeWithText("FUTURE DIAL").assertExists()
        rule.onNodeWithText("Brasil").assertExists()
        rule.onNode(onDisplay("98,5")).assertExists()
        // Maravilha FM shares 98,5 but is farther from the point; Frevo FM is on the queue, not selected.
        rule.onNodeWithText("Maravilha FM").assertDoesNotExist()
        rule.onNode(onDisplay("Frevo FM")).assertDoesNotExist()
        assertTrue(app.dialRepository.state.value.active)
    }

    // The AM band starts empty (a catalog without AM, entered from Gravações): "Sincronizar rádios" reloads it.
    @Test
    fun amBandShowsItsOwnQueue() {
        rule.waitUntil(15_000) { app.radioRepository.state.value.run { stations.isNotEmpty() && !refreshing } }
        val catalog = JSONObject(URL("https://catalog.example/api/v1/radios").readText())
        val items = catalog.getJSONArray("items")
        (items.length() - 1 downTo 0).filter { items.getJSONObject(it).getString("broadcastType") == "AM" }.forEach(items::remove)
        StubServers.control("catalog", catalog.toString())
        runBlocking { app.radioRepository.refresh() }
        rule.onNodeWithText("Gravações").performClick()
        enterCarMode()
        rule.onNodeWithText("AM").performClick()
        StubServers.control("catalog")
        rule.onNodeWithText("Sincronizar rádios").performClick()
        waitFor(onDisplay("Rádio Pampa"))
        rule.onNode(onDisplay("640")).assertExists()
        rule.onNode(onDisplay("kHz")).assertExists()
        assertEquals(DialBand.AM, app.dialRepository.state.value.band)
    }

    // On the AM band, whose stations stream MP3 and AAC; FM's other station, Frevo FM, streams HLS.
    @Test
    fun scaleAndMemoryTuneTheirStation() {
        enterCarMode()
        rule.onNodeWithText("AM").performClick()
        waitFor(onDisplay("Rádio Pampa"))
        rule.onNodeWithContentDescription("Frequência AM")
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1050f) }
        waitFor(onDisplay("Rádio Montanhas"))
        awaitRadio("bh-montanhas-am")

        // Rádio Montanhas becomes a memory, then tunes from the FM band.
        rule.onNodeWithContentDescription("Favoritar emissora").performClick()
        waitFor(hasTestTag("dial-memory-0"))
        rule.onNodeWithText("FM").performClick()
        waitFor(onDisplay("Paulistana FM"))
        rule.onNodeWithTag("dial-memory-0").performClick()
        waitFor(onDisplay("Rádio Montanhas"))
        assertEquals(DialBand.AM, app.dialRepository.state.value.band)
    }

    @Test
    fun previousAndNextWrapAroundTheQueue() {
        enterCarMode()
        rule.onNodeWithText("AM").performClick()
        // AM's queue is Rádio Pampa (640) then Rádio Montanhas (1100).
        waitFor(onDisplay("Rádio Pampa"))
        rule.onNodeWithContentDescription("Frequência anterior").performClick()
        waitFor(onDisplay("Rádio Montanhas"))
        rule.onNodeWithContentDescription("Próxima frequência").performClick()
        waitFor(onDisplay("Rádio Pampa"))
        awaitRadio("poa-pampa-am")
    }

    @Test
    fun candidatesListTheSharedFrequencyNearestFirst() {
        enterCarMode()
        rule.onNodeWithText("Emissoras").performClick()
        waitFor(hasText("98,5 FM") and hasAnyAncestor(isDialog()))
        val near = inDialog(hasText("Paulistana FM")).fetchSemanticsNode().boundsInRoot.top
        val far = inDialog(hasText("Maravilha FM")).fetchSemanticsNode().boundsInRoot.top
        assertTrue(near < far)
        inDialog(hasText("Rio de Janeiro · RJ", substring = true) and hasText("km", substring = true)).assertExists()

        // The choice is tuned: the dial remembers it and the dialog closes.
        inDialog(hasText("Maravilha FM")).performClick()
        rule.waitUntil(15_000) { app.dialRepository.state.value.stationId == "rj-maravilha-fm" }
        rule.onNodeWithText("Fechar").assertDoesNotExist()
        waitFor(onDisplay("Maravilha FM"))
    }

    @Test
    fun mapSearchAndConfirmMoveTheRegionAndTheQueue() {
        enterCarMode()
        rule.onNodeWithText("Brasil").performClick()
        inDialog(hasSetTextAction()).performTextInput("recife")
        waitFor(hasText("Recife · PE") and hasAnyAncestor(isDialog()))
        inDialog(hasText("Recife · PE")).performClick()
        inDialog(hasText("Sintonizar nesta região")).performClick()

        // From Recife the 98,5 nearest is Maravilha FM (Rio de Janeiro).
        waitFor(onDisplay("Maravilha FM"))
        rule.onNodeWithText("Recife · PE").assertExists()
        val dial = app.dialRepository.state.value
        assertEquals(DialPoint(-8.0476, -34.877), dial.point)
        assertEquals("Recife · PE", dial.regionLabel)
    }

    @Test
    fun keepScreenOnSetsTheViewsFlagAndRestoresItOnLeaving() {
        enterCarMode()
        val content = rule.activity.requireViewById<ViewGroup>(android.R.id.content)
        val view: View = (content.getChildAt(0) as ViewGroup).getChildAt(0)
        assertFalse(view.keepScreenOn)

        rule.onNodeWithContentDescription("Manter tela ligada").performClick()
        waitFor(hasContentDescription("Permitir apagar tela"))
        assertTrue(view.keepScreenOn)

        rule.onNodeWithText("Modo normal").performClick()
        waitFor(hasContentDescription("Modo carro - Future Dial"))
        assertFalse(view.keepScreenOn)
    }

    @Test
    fun backReturnsToTheMainScreen() {
        enterCarMode()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor(hasContentDescription("Modo carro - Future Dial"))
        assertFalse(app.dialRepository.state.value.active)
        assertFalse(rule.activity.isFinishing)
    }
}

/*
 * Drives the main screen on MainActivity over the stub servers' catalog, one test a job: search
 * and filters, favourites, playing through the mini player, the ranking, a recording's menu, a
 * schedule's life, the app update, and the auto-play of a fresh open.
 */
package br.com.drabemex.app.ui.main

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.activity.compose.setContent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import br.com.drabemex.app.DrabeMexApplication
import br.com.drabemex.app.MainActivity
import br.com.drabemex.app.StubServers
import br.com.drabemex.app.playback.RadioPlaybackService
import br.com.drabemex.app.playback.bindPlaybackService
import br.com.drabemex.app.update.AppUpdateRepositoryTest
import java.io.File
import java.security.KeyStore
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** Tall enough for the whole stub catalog without scrolling (dialogs with text fields stay on the default screen). */
private const val TALL = "w411dp-h1600dp"

/**
 * Drives MainActivity's main screen end to end over the stub servers, with the playback service
 * bound before each launch. Each test calls launch(), which waits for the catalog. It then acts
 * through Compose semantics nodes and waits with await(), which advances the main looper alongside
 * real time until a condition holds. Outcomes are checked both on screen and in the application's
 * repositories and playback controller. setUp points the update stub at an empty directory so no
 * update dialog covers the screen, and close() shuts the activity and service and restores the
 * update stub.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    companion object {
        /**
         * The stub servers are started once for the whole class; each test only adjusts them
         * through control calls.
         */
        @JvmStatic @BeforeClass fun startStubs() = StubServers.start()
    }

    /**
     * An empty rule, because the activity is launched by ActivityScenario inside launch(), after
     * each test has prepared its data.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<DrabeMexApplication>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var service: ServiceController<RadioPlaybackService>

    @Before
    fun setUp() {
        // No update on offer unless a test asks for one, so its dialog covers nothing.
        StubServers.control("updates?dir=${File("target/stubs/no-updates").absolutePath}")
        // The service is bound before the activity starts, as the host would.
        service = bindPlaybackService(app)
    }

    /** Opens the app and waits for the stubs' catalog, whose first station by name leads the list. */
    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasText("Estúdio Lo-fi"))
    }

    @After
    fun close() {
        // scenario is only set by launch(), so tests that fail before launching still get their
        // service destroyed.
        if (::scenario.isInitialized) scenario.close()
        service.destroy()
        // "updates" without a directory puts the stub back on its own update set, the one the
        // update test switches to.
        StubServers.control("updates")
    }

    /**
     * Runs the main looper with its clock moving about as fast as real time, which the network
     * and the player need, until the condition holds.
     */
    private fun await(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // The deadline is checked before every step, so a timeout throws IllegalStateException
        // with "Tempo esgotado" instead of looping forever.
        val deadline = System.currentTimeMillis() + timeoutMs
        do {
            check(System.currentTimeMillis() < deadline) { "Tempo esgotado" }
            // Each step moves the looper's clock 20 ms and sleeps 10 ms of real time, and the
            // condition is tested only after at least one step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        } while (!condition())
        // The final idle lets Compose settle before the caller inspects nodes.
        rule.waitForIdle()
    }

    private fun exists(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 20_000) = await(timeoutMs) { exists(matcher) }

    private fun waitGone(matcher: SemanticsMatcher, timeoutMs: Long = 20_000) = await(timeoutMs) { !exists(matcher) }

    private fun inDialog(matcher: SemanticsMatcher) = rule.onNode(matcher and hasAnyAncestor(isDialog()))

    @Test
    @Config(qualifiers = TALL)
    fun searchAndTypeFilterNarrowTheList() {
        launch()
        // The unaccented, lower-case query must still match the city "São Paulo".
        rule.onNode(hasSetTextAction()).performTextInput("sao paulo")
        // Maravilha FM is in Rio de Janeiro, so its row disappearing shows the search has been
        // applied.
        waitGone(hasText("Maravilha FM"))
        rule.onNodeWithText("Paulistana FM").assertExists()

        rule.onNodeWithContentDescription("Limpar busca").performClick()
        waitFor(hasText("Maravilha FM"))
        // With the search cleared, only the Web type filter narrows the list.
        rule.onNodeWithText("Web").performClick()
        waitFor(hasText("Estúdio Lo-fi"))
        rule.onNodeWithText("Paulistana FM").assertDoesNotExist()

        // A query that matches no station says so.
        rule.onNode(hasSetTextAction()).performTextInput("sertanejo universitário")
        waitFor(hasText("Nenhuma rádio encontrada"))
    }

    @Test
    @Config(qualifiers = TALL)
    fun favoriteStationAppearsUnderFavoritos() {
        launch()
        // The heart is picked inside Maravilha FM's own row, since every row has one.
        rule.onNode(hasContentDescription("Adicionar aos favoritos") and hasAnyAncestor(hasText("Maravilha FM"))).performClick()
        rule.onNodeWithText("Favoritos").performClick()
        // Paulistana FM vanishing shows the favourites filter applied before the remaining row is
        // checked.
        waitGone(hasText("Paulistana FM"))
        rule.onNodeWithText("Maravilha FM").assertExists()
        rule.onNodeWithContentDescription("Remover dos favoritos").assertExists()
    }

    @Test
    @Config(qualifiers = TALL)
    fun tappedStationPlaysInTheMiniPlayerThenPausesAndCloses() {
        launch()
        rule.onNodeWithText("Paulistana FM").performClick()
        // The "Pausar" button appearing shows playback has started.
        waitFor(hasContentDescription("Pausar"))
        assertEquals("sp-paulistana-fm", app.playbackController.state.value.radioId)

        rule.onNodeWithContentDescription("Pausar").performClick()
        waitFor(hasContentDescription("Tocar"))
        rule.onNodeWithContentDescription("Fechar player").performClick()
        waitGone(hasContentDescription("Fechar player"))
        // Closing the player must also release the media, not just hide the bar.
        assertFalse(app.playbackController.state.value.hasMedia)
    }

    @Test
    fun topsSectionShowsTheRanking() {
        launch()
        rule.onNodeWithText("Tops").performClick()
        // The ranking is awaited in the repository first, because the title to look for is read
        // from it.
        await { app.topSongsRepository.state.value.snapshot?.items?.isNotEmpty() == true }
        val first = app.topSongsRepository.state.value.snapshot!!.items.first()
        waitFor(hasText(first.title))
        rule.onNodeWithText("Ver rankings no site").assertExists()
    }

    @Test
    fun recordingIsRenamedThenDeletedFromItsMenu() {
        // Inserts a finished MP3 (IS_PENDING 0) under Music/Top Radios before launch, so the
        // Gravações list has one entry to work on.
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "Paulistana FM - 2026-12-01 10-00-00.mp3")
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
            put(MediaStore.Audio.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MUSIC}/Top Radios")
            put(MediaStore.Audio.Media.IS_PENDING, 0)
            put(MediaStore.Audio.Media.DURATION, 60_000L)
        }
        app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
        launch()
        rule.onNodeWithText("Gravações").performClick()
        waitFor(hasText("Paulistana FM - 2026-12-01 10-00-00.mp3"))

        rule.onNodeWithContentDescription("Opções da gravação").performClick()
        rule.onNodeWithText("Renomear").performClick()
        // The text field is matched inside the rename dialog, so the main search field is not
        // picked.
        inDialog(hasSetTextAction()).performTextReplacement("Manhã de domingo")
        inDialog(hasText("Salvar")).performClick()
        waitFor(hasText("Gravação renomeada."))
        rule.onNodeWithText("Gravações").performClick()
        // Matched as a substring because the new name is only part of the shown text.
        waitFor(hasText("Manhã de domingo", substring = true))

        rule.onNodeWithContentDescription("Opções da gravação").performClick()
        rule.onNodeWithText("Excluir").performClick()
        // The second "Excluir" is the confirmation button inside the dialog, not the menu item.
        inDialog(hasText("Excluir")).performClick()
        waitFor(hasText("Gravação excluída."))
        waitFor(hasText("Nenhuma gravação ainda"))
    }

    @Test
    fun scheduleIsCreatedDisabledAndRemoved() {
        launch()
        // Exact alarms allowed while the app was away: the resume reads the permission again.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Moving to STARTED and back to RESUMED runs a resume, which makes the screen read the
        // newly allowed permission.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Agendar").performClick()
        rule.onNodeWithText("Permitir alarmes").assertDoesNotExist()

        rule.onNodeWithText("Novo agendamento").performClick()
        inDialog(hasSetTextAction() and hasText("Buscar rádio")).performTextInput("paulistana")
        inDialog(hasText("Paulistana FM")).performClick()
        // "Seg" becomes day 1, as the daysOfWeek assert below shows.
        inDialog(hasText("Seg")).performClick()
        inDialog(hasText("Salvar")).performClick()
        waitFor(hasText("Gravação programada para Paulistana FM."))
        val schedule = app.recordingScheduleRepository.state.value.schedules.single()
        assertEquals(setOf(1), schedule.daysOfWeek)
        // The test never sets a time, so 480 minutes (08:00) is the form's default start.
        assertEquals(8 * 60, schedule.startMinute)

        // The schedule's switch is its only toggleable node; turning it off must disable the saved
        // schedule.
        rule.onNode(isToggleable()).performClick()
        await { !app.recordingScheduleRepository.state.value.schedules.single().enabled }

        rule.onNodeWithContentDescription("Remover agendamento").performClick()
        // The confirmation dialog's "Remover" is clicked, not the row's icon.
        inDialog(hasText("Remover")).performClick()
        waitFor(hasText("Nenhum agendamento"))
        assertTrue(app.recordingScheduleRepository.state.value.schedules.isEmpty())
    }

    @Suppress("DEPRECATION")
    @Test
    @Config(shadows = [AppUpdateRepositoryTest.InstalledSigners::class, AppUpdateRepositoryTest.ReadFileDataSource::class])
    fun availableUpdateDownloadsAndInstallStartsTheInstaller() {
        // Switching the stub back to its own update set puts an update on offer for this test.
        StubServers.control("updates")
        // The installed app is signed with the key that signed the update.
        val keys = KeyStore.getInstance("PKCS12")
        // Loads the key store that holds the update's signing certificate.
        File("target/stubs/update-signer.p12").inputStream().use { keys.load(it, "changeit".toCharArray()) }
        // Making the installed package's signature match the update's certificate lets the
        // download be accepted.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature(keys.getCertificate("update").encoded))
        launch()
        waitFor(hasText("Atualizar agora"))
        rule.onNodeWithText("Atualizar agora").performClick()
        // The longer timeout covers downloading the update file.
        waitFor(hasText("Atualização pronta"), 30_000)
        rule.onNodeWithText("Instalar").performClick()
        rule.waitForIdle()
        // The install tap must have started a view intent carrying the APK MIME type.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    @Config(qualifiers = TALL)
    fun freshOpenWithStartOnOpenPlaysTheLastStation() {
        launch()
        // Playing and closing a station makes it the last station to resume.
        rule.onNodeWithText("Maravilha FM").performClick()
        waitFor(hasContentDescription("Pausar"))
        rule.onNodeWithContentDescription("Fechar player").performClick()
        waitGone(hasContentDescription("Fechar player"))
        // "Iniciar ao abrir" (settings' Reprodução pane), then the app is opened again.
        app.autoPlaySettings.setEnabled(true)
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The reopened app must start the last station on its own and show the mini player again.
        await { app.playbackController.state.value.radioId == "rj-maravilha-fm" }
        waitFor(hasContentDescription("Fechar player"))
    }
}

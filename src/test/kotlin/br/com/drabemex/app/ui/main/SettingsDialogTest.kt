/*
 * Drives each pane of the settings dialog on MainActivity and checks that its controls reach the
 * repository or settings object the app reads them from.
 */
package br.com.drabemex.app.ui.main

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import br.com.drabemex.app.DrabeMexApplication
import br.com.drabemex.app.MainActivity
import br.com.drabemex.app.StubServers
import br.com.drabemex.app.dial.DialAppearance
import br.com.drabemex.app.dial.DialLogoStyle
import br.com.drabemex.app.playback.OfflineSettings
import br.com.drabemex.app.playback.RadioPlaybackService
import br.com.drabemex.app.playback.bindPlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class SettingsDialogTest {
    companion object {
        /** The catalog the Bluetooth pane's station picker lists comes from the stub server. */
        @JvmStatic @BeforeClass fun startStubs() = StubServers.start()
    }

    /**
     * A getter rather than a stored value, so every use reads whatever application
     * ApplicationProvider returns at that moment of the test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DrabeMexApplication>()
    /**
     * Assigned in the chain's before() and destroyed in its after(), so it exists for exactly the
     * span of each test.
     */
    private lateinit var service: ServiceController<RadioPlaybackService>
    /**
     * Not annotated as a rule itself: it only runs through the RuleChain below, which makes the
     * service binding wrap the activity launch.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    /** The activity's media controller binds to the playback service, which Robolectric hands over. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // The outer rule runs first, so the service is bound before the compose rule starts
        // MainActivity and its media controller looks for it.
        override fun before() {
            service = bindPlaybackService(app)
        }

        // As the outer rule, this runs after the compose rule has closed the activity, so the
        // service is not destroyed under a live controller.
        override fun after() {
            service.destroy()
        }
    }).around(rule)

    /**
     * Limits a match to nodes under a dialog, so text that also appears on the main screen does
     * not make onNode find several nodes and fail.
     */
    private fun inDialog(matcher: SemanticsMatcher): SemanticsNodeInteraction =
        rule.onNode(matcher and hasAnyAncestor(isDialog()))

    /**
     * Scrolls the node into view before clicking, since pane content can lie below the visible
     * part of the dialog.
     */
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

    /**
     * Opens the dialog from the control described as "Configurações", then picks the pane whose
     * tab text matches.
     */
    private fun openSettings(tab: String) {
        rule.onNodeWithContentDescription("Configurações").performClick()
        inDialog(hasText(tab)).tap()
    }

    /**
     * The index counts every toggleable node under the dialog in tree order, so indexes shift if
     * the open pane gains, loses or reorders switches.
     */
    private fun switch(index: Int) =
        rule.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[index].performScrollTo()

    @Test
    fun equalizerSwitchAndSliderChangeTheRepositoryAndZerarFlattensIt() {
        openSettings("Equalizador")
        // Turns the equalizer on; the enabled assertion below shows it starts off.
        switch(0).performClick()
        // Sets the first slider straight to 5 through its SetProgress action; the check on
        // gainsDb[0] equal to 5 shows the slider value is taken as whole dB for the first band.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress) and hasAnyAncestor(isDialog()))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        // Lets the click and slider handlers finish before the repository state is read.
        rule.waitForIdle()
        assertTrue(app.equalizerRepository.state.value.enabled)
        assertEquals(5, app.equalizerRepository.state.value.gainsDb[0])

        // After this, every band gain must be 0, including the 5 set above.
        inDialog(hasText("Zerar")).tap()
        rule.waitForIdle()
        assertTrue(app.equalizerRepository.state.value.gainsDb.all { it == 0 })
    }

    @Test
    fun savedBluetoothProfileIsListedAndRemoved() {
        // The pane can only read bonded devices once BLUETOOTH_CONNECT is granted.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(device).setName("Carro")
        shadowOf(adapter).setEnabled(true)
        // A single bonded device named "Carro" gives the pane one device row to pick.
        shadowOf(adapter).setBondedDevices(setOf(device))
        // Waits up to 30 s for the catalog from the stub server, since the station picker has
        // nothing to select until it arrives.
        rule.waitUntil(30_000) { app.radioRepository.state.value.stations.isNotEmpty() }

        openSettings("Bluetooth")
        inDialog(hasText("Carro")).tap()
        inDialog(hasText("Escolher rádio")).tap()
        // Picks the first station whose content description begins with "Selecionar ".
        rule.onAllNodes(hasContentDescription("Selecionar ", substring = true) and hasAnyAncestor(isDialog()))[0].performClick()
        inDialog(hasText("Salvar perfil")).tap()
        rule.waitForIdle()
        // single() fails on zero or on more than one profile, so exactly one profile must have
        // been saved.
        val profile = app.bluetoothAutomationRepository.state.value.profiles.single()
        assertEquals("00:11:22:33:44:55", profile.deviceAddress)
        // The saved row shows the radio name and the navigation mode label joined by " · ".
        inDialog(hasText("${profile.radioName} · ${profile.navigationMode.label}")).assertExists()

        inDialog(hasContentDescription("Remover perfil")).tap()
        rule.waitForIdle()
        assertTrue(app.bluetoothAutomationRepository.state.value.profiles.isEmpty())
        // The row must leave the screen as well as the repository.
        inDialog(hasContentDescription("Remover perfil")).assertDoesNotExist()
    }

    @Test
    fun offlineSwitchesPersist() {
        openSettings("Offline")
        // After the two clicks, offline is on and announcements are off, so the first switch
        // starts off and the second starts on.
        switch(0).performClick()
        switch(1).performClick()
        rule.waitForIdle()
        // A fresh instance reads only what was stored.
        val stored = OfflineSettings(app)
        assertTrue(stored.enabled.value)
        assertFalse(stored.announcementsEnabled.value)
        // The app's shared instance must see the same change as the freshly read one.
        assertTrue(app.offlineSettings.enabled.value)
    }

    @Test
    fun privacySwitchGrantsAndRevokesConsent() {
        openSettings("Privacidade")
        // Consent starts off: one click grants it and the second click below revokes it.
        switch(0).performClick()
        rule.waitForIdle()
        assertTrue(app.telemetryRepository.state.value.enabled)
        switch(0).performClick()
        rule.waitForIdle()
        assertFalse(app.telemetryRepository.state.value.enabled)
    }

    @Test
    fun copyDiagnosticFillsTheClipboard() {
        openSettings("Sobre")
        inDialog(hasText("Copiar diagnóstico")).tap()
        rule.waitForIdle()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The !! fails the test if nothing was copied at all.
        val text = clipboard.primaryClip!!.getItemAt(0).text.toString()
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName!!
        // Passing the clip text as the message prints it when any of the three expected parts is
        // missing.
        assertTrue(text, text.contains(version) && text.contains("Android ${Build.VERSION.RELEASE}") && text.contains("Catálogo"))
    }

    @Test
    fun dialAppearanceAndLogoStyleReachTheDialRepository() {
        // Picks an appearance different from the current one, so the assertion can only pass if
        // the click changed it; first() throws if no other entry exists.
        val appearance = DialAppearance.entries.first { it != app.dialRepository.state.value.appearance }
        openSettings("Dial")
        inDialog(hasText(appearance.label)).tap()
        inDialog(hasText(DialLogoStyle.BACKGROUND.label)).tap()
        rule.waitForIdle()
        assertEquals(appearance, app.dialRepository.state.value.appearance)
        assertEquals(DialLogoStyle.BACKGROUND, app.dialRepository.state.value.logoStyle)
    }
}

/*
 * Starts playback automatically on a fresh app open, choosing the dial's selected station or the
 * last played one, once the catalog is loaded and the player is ready.
 */
package br.com.drabemex.app.playback

import br.com.drabemex.app.DrabeMexApplication
import br.com.drabemex.app.dial.selectedDialStation
import kotlinx.coroutines.flow.first

class AutoPlayCoordinator(private val application: DrabeMexApplication) {
    suspend fun onFreshAppOpen() {
        val catalog = application.radioRepository.state.first { it.initialized }
        val playback = application.playbackController.state.first { it.connected }
        val autoPlaySettings = application.autoPlaySettings.state.value
        val canStart = shouldStartGeneralAutoPlay(
            autoPlaySettings,
            playback.hasMedia,
            application.bluetoothAutomationRepository.hasActiveConfiguredOutput()
        )
        if (!canStart) return

        val dialSettings = application.dialRepository.state.value
        // An active dial takes priority over the last played station, and if neither yields a
        // station the call returns without playing.
        val station = if (dialSettings.active) {
            selectedDialStation(catalog.stations, dialSettings)
        } else {
            catalog.stations.firstOrNull { it.id == autoPlaySettings.lastStationId }
        } ?: return
        // Existing media or an active configured Bluetooth output is rechecked right before
        // playing, and either one cancels auto-play.
        if (application.playbackController.state.value.hasMedia ||
            application.bluetoothAutomationRepository.hasActiveConfiguredOutput()
        ) {
            return
        }
        application.playbackController.play(station)
    }
}

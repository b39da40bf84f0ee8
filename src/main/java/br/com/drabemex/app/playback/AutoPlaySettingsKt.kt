package br.com.drabemex.app.playback

/**
 * True only when enabled, a station is remembered, nothing is loaded, and no configured Bluetooth
 * output is active.
 */
fun shouldStartGeneralAutoPlay(
    settings: AutoPlaySettingsState,
    playbackHasMedia: Boolean,
    configuredBluetoothOutputActive: Boolean
): Boolean =
    settings.enabled &&
        settings.lastStationId != null &&
        !playbackHasMedia &&
        !configuredBluetoothOutputActive

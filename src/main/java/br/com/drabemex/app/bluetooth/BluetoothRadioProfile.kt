/*
 * Stores, as a kotlinx-serializable record, the radio station tied to one Bluetooth device along
 * with its navigation settings, and rebuilds a RadioStation from that record.
 */
package br.com.drabemex.app.bluetooth

import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.playback.RadioNavigationMode
import kotlinx.serialization.Serializable

/**
 * Perfil local de rádio associado a um dispositivo Bluetooth.
 */
@Serializable
data class BluetoothRadioProfile(
    val deviceAddress: String,
    val deviceName: String,
    val radioId: String,
    val radioName: String,
    val streamUrl: String,
    val dialLabel: String,
    val city: String? = null,
    val state: String? = null,
    val region: String? = null,
    val country: String? = null,
    val logoUrl: String? = null,
    val metadataAvailable: Boolean = false,
    val navigationMode: RadioNavigationMode = RadioNavigationMode.FAVORITES,
    val navigationEnabled: Boolean = true,
) {
    /**
     * Passes arguments by position, so their order must follow RadioStation's constructor. Fields
     * the profile does not keep get null, an empty list or false. Device and navigation fields are
     * not passed on.
     */
    fun toStation(): RadioStation = RadioStation(
        radioId,
        radioName,
        city,
        state,
        region,
        country,
        null,
        null,
        null,
        dialLabel,
        null,
        null,
        emptyList(),
        logoUrl,
        null,
        streamUrl,
        metadataAvailable,
        null,
        null,
        false,
    )
}

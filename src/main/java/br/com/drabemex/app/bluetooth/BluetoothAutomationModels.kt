/*
 * Builds a Bluetooth radio profile by copying a station's fields and linking them to one chosen
 * device, whose address is normalized.
 */
package br.com.drabemex.app.bluetooth

import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.playback.RadioNavigationMode

/**
 * Storing the address trimmed and uppercased lets the policy lookups match it whatever the case or
 * spacing; navigation defaults to enabled favorites.
 */
fun RadioStation.toBluetoothProfile(
    device: BluetoothDeviceOption,
    navigationMode: RadioNavigationMode = RadioNavigationMode.FAVORITES,
    navigationEnabled: Boolean = true
): BluetoothRadioProfile = BluetoothRadioProfile(
    deviceAddress = normalizeBluetoothAddress(device.address),
    deviceName = device.name,
    radioId = id,
    radioName = name,
    streamUrl = streamUrl,
    dialLabel = dialLabel,
    city = city,
    state = state,
    region = region,
    country = country,
    logoUrl = logoUrl,
    metadataAvailable = metadataAvailable,
    navigationMode = navigationMode,
    navigationEnabled = navigationEnabled
)

/*
 * What the Bluetooth automation screen shows: whether automation is on, the saved profiles, the
 * paired devices, the permission, whether the service is watching, and a message for the user.
 */
package br.com.drabemex.app.bluetooth

data class BluetoothAutomationState(
    val enabled: Boolean = false,
    val profiles: List<BluetoothRadioProfile> = emptyList(),
    val devices: List<BluetoothDeviceOption> = emptyList(),
    val permissionGranted: Boolean = false,
    val monitoring: Boolean = false,
    val message: String? = null,
)

/*
 * Holds a Bluetooth device address together with a name.
 */
package br.com.drabemex.app.bluetooth

data class BluetoothDeviceOption(
    val address: String,
    val name: String,
)

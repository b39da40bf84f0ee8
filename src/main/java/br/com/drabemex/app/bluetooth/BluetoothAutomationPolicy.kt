/*
 * Keeps radio profiles keyed by Bluetooth address: replacing swaps out any profile with the same
 * address, lookup tries the address before the name, and a debounce gate spaces out repeated
 * triggers.
 */
package br.com.drabemex.app.bluetooth

import java.util.Locale

/**
 * A device that triggers at 10_000 and again at 35_000 is blocked, since 25_000 is below this
 * window.
 */
private const val BLUETOOTH_TRIGGER_DEBOUNCE_MS = 30_000L

fun normalizeBluetoothAddress(address: String): String = address.trim().uppercase(Locale.ROOT)

fun replaceBluetoothProfile(
    profiles: List<BluetoothRadioProfile>,
    replacement: BluetoothRadioProfile
): List<BluetoothRadioProfile> = (profiles.filterNot {
    // At most one profile per address survives, sorted by lowercased device name.
    sameBluetoothAddress(it.deviceAddress, replacement.deviceAddress)
} + replacement).sortedBy { it.deviceName.lowercase(Locale.forLanguageTag("pt-BR")) }

fun findBluetoothProfile(
    profiles: List<BluetoothRadioProfile>,
    address: String?,
    name: String? = null
): BluetoothRadioProfile? {
    val normalizedAddress = address?.let(::normalizeBluetoothAddress).orEmpty()
    if (normalizedAddress.isNotEmpty()) {
        // A valid address with no matching profile falls through to the name search.
        profiles.firstOrNull { sameBluetoothAddress(it.deviceAddress, normalizedAddress) }?.let { return it }
    }
    val normalizedName = name?.trim().orEmpty()
    // A blank or null name yields null.
    return profiles.firstOrNull { normalizedName.isNotEmpty() && it.deviceName.equals(normalizedName, ignoreCase = true) }
}

fun sameBluetoothAddress(first: String, second: String): Boolean =
    normalizeBluetoothAddress(first) == normalizeBluetoothAddress(second)

// The same device may only trigger again once the debounce window has passed.
fun canTriggerBluetoothProfile(
    lastAddress: String?,
    lastTriggeredAt: Long,
    address: String,
    now: Long
): Boolean = !sameBluetoothAddress(lastAddress.orEmpty(), address) ||
    now - lastTriggeredAt >= BLUETOOTH_TRIGGER_DEBOUNCE_MS

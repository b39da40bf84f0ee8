/*
 * Keeps the Bluetooth automation settings (an on/off flag and per-device radio profiles) in
 * private shared preferences and mirrors them in a StateFlow for observers. Each public change
 * follows the same order: it writes preferences through persist, copies a new state into
 * mutableState, then starts or stops BluetoothAutomationService to match. Automation is forced off
 * whenever the profile list is empty, both on load and on every change. The internal methods let
 * other code in the module look up profiles, report monitoring status or turn automation off.
 * Bonded devices, audio outputs and permission are read live from system services rather than
 * stored.
 */
package br.com.drabemex.app.bluetooth

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.playback.RadioNavigationMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class BluetoothAutomationRepository(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * readState runs during construction, so preferences and json must be declared above this line
     * because property initializers run in order.
     */
    private val mutableState = MutableStateFlow(readState())
    val state: StateFlow<BluetoothAutomationState> = mutableState.asStateFlow()

    fun refreshDevices() {
        // Without permission the device list is cleared instead of keeping a stale one.
        val permissionGranted = hasBluetoothPermission()
        mutableState.value = mutableState.value.copy(
            devices = if (permissionGranted) readBondedDevices() else emptyList(),
            permissionGranted = permissionGranted
        )
    }

    fun saveProfile(
        device: BluetoothDeviceOption,
        station: RadioStation,
        mode: RadioNavigationMode,
        navigationEnabled: Boolean
    ) {
        val profile = station.toBluetoothProfile(device, mode, navigationEnabled)
        // Saving always turns automation on and persists it, even if it was off before.
        val profiles = replaceBluetoothProfile(mutableState.value.profiles, profile)
        persist(enabled = true, profiles = profiles)
        mutableState.value = mutableState.value.copy(
            enabled = true,
            profiles = profiles,
            message = "Perfil salvo. A automação Bluetooth está ativa."
        )
        startMonitoring()
    }

    fun removeProfile(deviceAddress: String) {
        // Every profile whose address matches is dropped. Automation stays on only if it was on
        // and at least one profile remains, so removing the last profile stops the service.
        val profiles = mutableState.value.profiles.filterNot { sameBluetoothAddress(it.deviceAddress, deviceAddress) }
        val enabled = mutableState.value.enabled && profiles.isNotEmpty()
        persist(enabled, profiles)
        mutableState.value = mutableState.value.copy(
            enabled = enabled,
            profiles = profiles,
            message = "Perfil Bluetooth removido."
        )
        if (enabled) startMonitoring() else stopMonitoring()
    }

    fun setEnabled(enabled: Boolean) {
        // Example: setEnabled(true) with zero profiles gives effectiveEnabled false, stores false,
        // shows the add-a-profile message and stops the service.
        val effectiveEnabled = enabled && mutableState.value.profiles.isNotEmpty()
        persist(effectiveEnabled, mutableState.value.profiles)
        mutableState.value = mutableState.value.copy(
            enabled = effectiveEnabled,
            message = when {
                enabled && !effectiveEnabled -> "Adicione um perfil antes de ativar a automação."
                effectiveEnabled -> "Automação Bluetooth ativa."
                else -> "Automação Bluetooth desativada."
            }
        )
        if (effectiveEnabled) startMonitoring() else stopMonitoring()
    }

    fun resumeIfEnabled() {
        if (mutableState.value.enabled && mutableState.value.profiles.isNotEmpty()) {
            // Refreshing first updates permissionGranted, which decides whether the service is
            // started.
            refreshDevices()
            if (mutableState.value.permissionGranted) startMonitoring()
        }
    }

    fun hasActiveConfiguredOutput(): Boolean {
        val state = mutableState.value
        // Returns false early when automation is off, has no profiles or lacks permission.
        // Otherwise it scans current Bluetooth output devices and matches each against the
        // profiles by address, or by case-insensitive product name.
        if (!state.enabled || state.profiles.isEmpty() || !hasBluetoothPermission()) return false
        val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filter { it.isBluetoothPlaybackOutput() }
            .any { device ->
                state.profiles.any { profile ->
                    sameBluetoothAddress(device.address, profile.deviceAddress) ||
                        device.productName?.toString().equals(profile.deviceName, ignoreCase = true)
                }
            }
    }

    fun clearMessage() {
        mutableState.value = mutableState.value.copy(message = null)
    }

    internal fun profileFor(address: String?, name: String? = null): BluetoothRadioProfile? =
        findBluetoothProfile(mutableState.value.profiles, address, name)

    /**
     * The message parameter defaults to the current message, so a caller can change only the
     * monitoring flag.
     */
    internal fun updateMonitoring(monitoring: Boolean, message: String? = mutableState.value.message) {
        mutableState.value = mutableState.value.copy(monitoring = monitoring, message = message)
    }

    /**
     * Profiles stay stored so they can be turned on again later. This method does not call
     * stopService.
     */
    internal fun disableFromService(message: String) {
        persist(false, mutableState.value.profiles)
        mutableState.value = mutableState.value.copy(
            enabled = false,
            monitoring = false,
            message = message
        )
    }

    internal fun startMonitoring(pendingDeviceAddress: String? = null) {
        // Without permission, nothing is started and both the permission and monitoring flags are
        // cleared.
        if (!hasBluetoothPermission()) {
            mutableState.value = mutableState.value.copy(permissionGranted = false, monitoring = false)
            return
        }
        // A null pendingDeviceAddress sends START with a null extra. Any address sends
        // DEVICE_CONNECTED with that address.
        val intent = Intent(appContext, BluetoothAutomationService::class.java)
            .setAction(
                if (pendingDeviceAddress == null) "br.com.drabemex.app.bluetooth.START"
                else "br.com.drabemex.app.bluetooth.DEVICE_CONNECTED"
            )
            .putExtra("device_address", pendingDeviceAddress)
        // Any exception from starting the foreground service is caught and reported as a message.
        // This method never sets monitoring to true.
        runCatching {
            ContextCompat.startForegroundService(appContext, intent)
        }.onFailure {
            mutableState.value = mutableState.value.copy(
                monitoring = false,
                message = "O Android impediu a automação em segundo plano. Abra o Top Radios para reativá-la."
            )
        }
    }

    private fun stopMonitoring() {
        appContext.stopService(Intent(appContext, BluetoothAutomationService::class.java))
        mutableState.value = mutableState.value.copy(monitoring = false)
    }

    private fun hasBluetoothPermission(): Boolean {
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so earlier versions
        // count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns an empty list if any call throws, or if the adapter is null or off. Addresses are
     * normalized, and blank names get a fallback label. Duplicates by address keep the first
     * entry, and the list is sorted by lowercased name.
     */
    private fun readBondedDevices(): List<BluetoothDeviceOption> = runCatching {
        val bluetoothManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = bluetoothManager.adapter
        if (adapter != null && adapter.isEnabled) {
            @Suppress("MissingPermission")
            adapter.bondedDevices.orEmpty()
                .map { device ->
                    BluetoothDeviceOption(
                        address = normalizeBluetoothAddress(device.address),
                        name = device.name?.trim()?.takeIf(String::isNotEmpty) ?: "Dispositivo Bluetooth"
                    )
                }
                .distinctBy { it.address }
                .sortedBy { it.name.lowercase() }
        } else {
            emptyList()
        }
    }.getOrDefault(emptyList())

    private fun readState(): BluetoothAutomationState {
        // A missing or undecodable JSON value gives an empty profile list. ignoreUnknownKeys lets
        // entries with extra fields still decode.
        val profiles = preferences.getString(KEY_PROFILES, null)?.let { encoded ->
            runCatching {
                json.decodeFromString(ListSerializer(BluetoothRadioProfile.serializer()), encoded)
            }.getOrNull()
        }.orEmpty()
        return BluetoothAutomationState(
            enabled = preferences.getBoolean(KEY_ENABLED, false) && profiles.isNotEmpty(),
            profiles = profiles,
            permissionGranted = hasBluetoothPermission()
        )
    }

    private fun persist(enabled: Boolean, profiles: List<BluetoothRadioProfile>) {
        // The androidx edit helper applies the changes asynchronously by default.
        preferences.edit {
            putBoolean(KEY_ENABLED, enabled)
            putString(KEY_PROFILES, json.encodeToString(ListSerializer(BluetoothRadioProfile.serializer()), profiles))
        }
    }

    companion object {
        private const val PREFERENCES_FILE = "bluetooth_automation"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_PROFILES = "profiles"
    }
}

/**
 * Treats A2DP as Bluetooth playback on every version. Hearing aids count from API 28, BLE headsets
 * and speakers from API 31, and BLE broadcast from API 33. The SDK checks keep newer type
 * constants from being compared on platforms that lack them.
 */
internal fun AudioDeviceInfo.isBluetoothPlaybackOutput(): Boolean = when {
    type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> true
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && type == AudioDeviceInfo.TYPE_HEARING_AID -> true
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        (type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER) -> true
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && type == AudioDeviceInfo.TYPE_BLE_BROADCAST -> true
    else -> false
}

/*
 * Listens for A2DP or LE Audio connection broadcasts. When a device connects, and
 * BLUETOOTH_CONNECT is granted on Android 12 and later, it starts repository monitoring for that
 * device's address. It does nothing if automation is disabled, the address has no profile, or the
 * automation service is already running.
 */
package br.com.drabemex.app.bluetooth

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import br.com.drabemex.app.DrabeMexApplication

class BluetoothConnectionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val isA2dp = intent.action == BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
        val isLeAudio = intent.action == "android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED"
        if (!isA2dp && !isLeAudio) return
        val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
        // A missing extra defaults to disconnected, so only an explicit connected state goes on;
        // connecting and disconnecting states are ignored.
        if (state != BluetoothProfile.STATE_CONNECTED) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) return
        // Returns early while the automation service reports running, so monitoring is not started
        // a second time.
        if (BluetoothAutomationService.running) return
        val device = bluetoothDevice(intent) ?: return
        val repository = (context.applicationContext as DrabeMexApplication).bluetoothAutomationRepository
        if (!repository.state.value.enabled || repository.profileFor(device.address) == null) return
        repository.startMonitoring(device.address)
    }

    /**
     * API 33 added the typed getParcelableExtra; older releases fall back to the deprecated
     * untyped form.
     */
    private fun bluetoothDevice(intent: Intent): BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
    } else {
        @Suppress("DEPRECATION") intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
    }
}

/*
 * Foreground service that watches Bluetooth audio connections while the automation is on. It is
 * started to watch, or for a device that has just connected; when a device with a saved profile
 * connects, it plays the profile's station through the application's PlaybackController. It
 * listens for A2DP and LE Audio connections itself while running, because the LE Audio action
 * cannot reach a manifest receiver. Without the Bluetooth permission it turns the automation off.
 */
package br.com.drabemex.app.bluetooth

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import br.com.drabemex.app.DrabeMexApplication

class BluetoothAutomationService : Service() {
    private lateinit var repository: BluetoothAutomationRepository
    private var receiverRegistered = false
    /**
     * The last device that started playback and when (elapsed realtime), for the debounce rule of
     * canTriggerBluetoothProfile.
     */
    private var lastAddress: String? = null
    private var lastTriggeredAt = 0L

    private val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
            if (state != BluetoothProfile.STATE_CONNECTED || !checkPermission()) return
            val device = IntentCompat.getParcelableExtra(intent, BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                ?: return
            @Suppress("MissingPermission")
            onDeviceConnected(device.address, device.name)
        }
    }

    override fun onCreate() {
        super.onCreate()
        repository = (application as DrabeMexApplication).bluetoothAutomationRepository
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Automação Bluetooth", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!checkPermission()) return START_NOT_STICKY
        startAsForeground()
        running = true
        if (!receiverRegistered) {
            val filter = IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED).apply {
                addAction(ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED)
            }
            ContextCompat.registerReceiver(this, connectionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }
        repository.updateMonitoring(true)
        if (intent?.action == ACTION_DEVICE_CONNECTED) {
            intent.getStringExtra(EXTRA_DEVICE_ADDRESS)?.let { onDeviceConnected(it, null) }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        if (receiverRegistered) unregisterReceiver(connectionReceiver)
        repository.updateMonitoring(false)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun onDeviceConnected(address: String, name: String?) {
        val profile = repository.profileFor(address, name) ?: return
        val now = SystemClock.elapsedRealtime()
        if (!canTriggerBluetoothProfile(lastAddress, lastTriggeredAt, address, now)) return
        lastAddress = address
        lastTriggeredAt = now
        (application as DrabeMexApplication).playbackController.play(
            profile.toStation(),
            profile.navigationMode,
            profile.navigationEnabled
        )
    }

    /**
     * From Android 12, BLUETOOTH_CONNECT is needed to read devices. When it is gone the automation
     * is turned off and the service stops.
     */
    private fun checkPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        ) return true
        repository.disableFromService("Permissão de Bluetooth negada. A automação foi desativada.")
        stopSelf()
        return false
    }

    private fun startAsForeground() {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("Automação Bluetooth ativa")
            .setContentText("A rádio do perfil toca quando o dispositivo conectar.")
            .setOngoing(true)
            .build()
        // The connectedDevice type is passed only on Q and later. Older versions take 0.
        val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        } else {
            0
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, serviceType)
    }

    companion object {
        /** Read by BluetoothConnectionReceiver: while true, this service handles connections itself. */
        @Volatile
        var running = false
            private set

        private const val ACTION_DEVICE_CONNECTED = "br.com.drabemex.app.bluetooth.DEVICE_CONNECTED"
        private const val EXTRA_DEVICE_ADDRESS = "device_address"
        private const val ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED =
            "android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED"
        private const val CHANNEL_ID = "bluetooth_automation"
        private const val NOTIFICATION_ID = 4201
    }
}

package br.com.drabemex.app.bluetooth

import android.media.AudioDeviceInfo
import android.os.Build

/**
 * SCO call audio and wired outputs are excluded. Each newer type is checked only on the SDK level
 * that defines its constant.
 */
internal fun AudioDeviceInfo.isBluetoothPlaybackOutput(): Boolean = when {
    type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> true
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && type == AudioDeviceInfo.TYPE_HEARING_AID -> true
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        (type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER) -> true
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && type == AudioDeviceInfo.TYPE_BLE_BROADCAST -> true
    else -> false
}

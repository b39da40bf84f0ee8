/*
 * Reads the device's location for the dial from LocationManager with the coarse permission: a
 * fresh network fix when that provider is on, else the newest last known location.
 */
package br.com.drabemex.app.dial

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Null when the permission is missing or no location is known. Cancelling the caller (its timeout)
 * cancels the pending request.
 */
@SuppressLint("MissingPermission")
suspend fun currentDialLocation(context: Context): DialPoint? {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        return null
    }
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    val current = if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        suspendCancellableCoroutine<Location?> { continuation ->
            val signal = CancellationSignal()
            continuation.invokeOnCancellation { signal.cancel() }
            LocationManagerCompat.getCurrentLocation(
                manager,
                LocationManager.NETWORK_PROVIDER,
                signal,
                ContextCompat.getMainExecutor(context)
            ) { continuation.resume(it) }
        }
    } else {
        null
    }
    // Providers that the coarse permission does not cover throw, and are skipped.
    val location = current ?: manager.getProviders(true)
        .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time }
    return location?.let { DialPoint(it.latitude, it.longitude) }?.takeIf(DialPoint::valid)
}

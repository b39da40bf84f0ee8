/*
 * Bluetooth automation from its entry points: a device paired on Robolectric's Bluetooth adapter,
 * a profile saved through BluetoothAutomationRepository, the A2DP connection broadcast as the host
 * sends it, and BluetoothAutomationService (Robolectric's service controller) playing the profile's
 * station through PlaybackController, bound to RadioPlaybackService as Android would bind it.
 */
package br.com.drabemex.app.bluetooth

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import br.com.drabemex.app.DrabeMexApplication
import br.com.drabemex.app.StubServers
import br.com.drabemex.app.data.RadioStation
import br.com.drabemex.app.playback.RadioNavigationMode
import br.com.drabemex.app.playback.RadioPlaybackService
import br.com.drabemex.app.playback.bindPlaybackService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class BluetoothAutomationTest {
    private val app = ApplicationProvider.getApplicationContext<DrabeMexApplication>()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val car = adapter.getRemoteDevice("00:11:22:AA:BB:CC")
    private val repository get() = app.bluetoothAutomationRepository
    private var service: ServiceController<BluetoothAutomationService>? = null
    private var playback: ServiceController<RadioPlaybackService>? = null

    @Before
    fun pairTheCar() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        shadowOf(car).setName("Carro")
        shadowOf(adapter).setBondedDevices(setOf(car))
    }

    @After
    fun stopTheServices() {
        service?.destroy()
        playback?.destroy()
    }

    @Test
    fun connectingThePairedDevicePlaysItsProfileStation() {
        bindPlayback()
        repository.refreshDevices()
        repository.saveProfile(repository.state.value.devices.single(), paulistana, RadioNavigationMode.FAVORITES, true)
        deliverStartedService()
        assertTrue(repository.state.value.monitoring)

        connect()
        awaitRadio(paulistana.id)
    }

    @Test
    fun aSecondTriggerWithin30SecondsIsIgnored() {
        bindPlayback()
        val device = BluetoothDeviceOption(car.address, "Carro")
        repository.saveProfile(device, paulistana, RadioNavigationMode.FAVORITES, true)
        shadowOf(app).clearStartedServices()
        // With the service stopped, the manifest receiver starts it for the connected device.
        connect()
        deliverStartedService()
        val triggeredAt = SystemClock.elapsedRealtime()
        awaitRadio(paulistana.id)

        repository.saveProfile(device, maravilha, RadioNavigationMode.FAVORITES, true)
        deliverStartedService()
        advanceTo(triggeredAt + 29_000)
        connect()
        repeat(20) { runLooper() }
        assertEquals(paulistana.id, app.playbackController.state.value.radioId)

        advanceTo(triggeredAt + 30_000)
        connect()
        awaitRadio(maravilha.id)
    }

    @Test
    fun removingTheLastProfileTurnsAutomationOffAndStopsTheService() {
        repository.saveProfile(BluetoothDeviceOption(car.address, "Carro"), paulistana, RadioNavigationMode.FAVORITES, true)
        deliverStartedService()

        repository.removeProfile(car.address)
        assertFalse(repository.state.value.enabled)
        assertTrue(repository.state.value.profiles.isEmpty())
        assertEquals(BluetoothAutomationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service!!.destroy()
        service = null
        assertFalse(BluetoothAutomationService.running)
        assertFalse(repository.state.value.monitoring)
    }

    @Test
    fun withoutBluetoothPermissionNothingWatches() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        repository.saveProfile(BluetoothDeviceOption(car.address, "Carro"), paulistana, RadioNavigationMode.FAVORITES, true)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(repository.state.value.permissionGranted)
        assertFalse(repository.state.value.monitoring)

        // Started again by the system after the permission was revoked, the service turns it off.
        service = Robolectric.buildService(BluetoothAutomationService::class.java, Intent("br.com.drabemex.app.bluetooth.START"))
            .create().startCommand(0, 1)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertFalse(repository.state.value.enabled)
        assertEquals("Permissão de Bluetooth negada. A automação foi desativada.", repository.state.value.message)
    }

    /**
     * PlaybackController's MediaController binds to RadioPlaybackService, as Android would bind it.
     */
    private fun bindPlayback() {
        StubServers.start()
        playback = bindPlaybackService(app)
    }

    private fun connect() {
        app.sendBroadcast(
            Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, car)
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Hands the intent that the app sent to the automation service, as Android would.
     */
    private fun deliverStartedService() {
        val intent: Intent = shadowOf(app).nextStartedService
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(BluetoothAutomationService::class.java, intent).create().startCommand(0, 1)
    }

    private fun awaitRadio(radioId: String) {
        val deadline = System.currentTimeMillis() + 20_000
        while (app.playbackController.state.value.radioId != radioId) {
            check(System.currentTimeMillis() < deadline) { "Tempo esgotado: ${app.playbackController.state.value}" }
            runLooper()
        }
    }

    /**
     * Runs the main looper with the clock moving about as fast as real time, as playback needs.
     */
    private fun runLooper() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }

    private fun advanceTo(elapsedRealtime: Long) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(elapsedRealtime - SystemClock.elapsedRealtime()))
    }

    private val paulistana = station("sp-paulistana-fm", "Paulistana FM", "https://streams.example/live/sp-paulistana-fm.mp3")
    private val maravilha = station("rj-maravilha-fm", "Maravilha FM", "https://streams.example/live/rj-maravilha-fm.aac")

    private fun station(id: String, name: String, streamUrl: String) = RadioStation(
        id = id, name = name, city = null, state = null, region = null, country = null,
        broadcastType = null, frequency = null, frequencyUnit = null, dialLabel = "FM 98,5",
        latitude = null, longitude = null, genres = emptyList(), logoUrl = null, websiteUrl = null,
        streamUrl = streamUrl, metadataAvailable = false, createdAt = null, updatedAt = null,
        favorite = false
    )
}

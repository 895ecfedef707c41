package com.norterio.drivosdk

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.work.WorkManager
import com.norterio.drivosdk.bluetooth.DrivoPeripheral
import com.norterio.drivosdk.data.model.remote.config.SDKConfig
import com.norterio.drivosdk.stub.StandInBeacon
import com.norterio.drivosdk.stub.StandInLocationClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class DrivoTrackerTest {
    private lateinit var app: Application
    private lateinit var beacon: StandInBeacon
    private lateinit var peripheral: DrivoPeripheral

    @Before
    fun setUp() {
        app = TestHost.configure()
        beacon = StandInBeacon(app)
        peripheral = DrivoPeripheral(beacon.name, beacon.device)
    }

    /**
     * Blocks on the suspending getLogs so tests can search the whole SDK log text with contains or
     * Regex.
     */
    private fun log() = runBlocking { DrivoTracker.getLogs() }

    /**
     * Keeps only the writes to the given characteristic, in the order they were made, as hex
     * strings, so a sequence of writes compares as a list of strings.
     */
    private fun written(uuid: java.util.UUID) = beacon.written.filter { it.first == uuid }.map { ByteReader.toHexString(it.second) }

    /**
     * Advertising comes first so that setupBeacon can reach the device.
     */
    private fun pair() {
        beacon.advertise()
        TestHost.inBackground { DrivoTracker.setupBeacon(peripheral) }
    }

    /**
     * takeIf turns a false connection state into null, and waitFor is given null until the flow
     * turns true; the recorder is returned only after AppGlobals.tripRecorder is set as well.
     */
    private fun record(): DrivoTripRecorder {
        DrivoTracker.startRecording(peripheral)
        TestHost.waitFor { DrivoTracker.getBluetoothConnected().value.takeIf { it } }
        return TestHost.waitFor { AppGlobals.tripRecorder }
    }

    @Test
    fun settingsAndStatesReachTheirFlows() {
        assertTrue(DrivoTracker.getBluetoothOn().value)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        // The state broadcast reaches the receiver only once the main looper runs, so the flow is
        // read after idling it.
        ShadowLooper.idleMainLooper()
        assertFalse(DrivoTracker.getBluetoothOn().value)

        DrivoTracker.setCellularUpload(true)
        assertTrue(DrivoTracker.getCellularUploadState().value)
        DrivoTracker.setCellularUpload(false)
        assertFalse(DrivoTracker.getCellularUploadState().value)

        // configure alone leaves no beacon paired or connected, while its setHost call is already
        // in the log.
        assertFalse(DrivoTracker.getBeaconPaired().value)
        assertNull(DrivoTracker.getBeaconId().value)
        assertFalse(DrivoTracker.getBluetoothConnected().value)
        assertTrue(log().contains("DrivoTracker|setHost: Setting sdk host: ${TestHost.url}"))
    }

    @Test
    fun discoveryYieldsTheBeaconsForTenSeconds() {
        val other = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("D7:A0:00:00:00:99")
        shadowOf(other).setName("Headphones")
        StandInBeacon(app, "Headphones", "D7:A0:00:00:00:99").advertise()
        beacon.advertise()
        val start = System.nanoTime()
        val found = runBlocking { DrivoTracker.discoverBeacons().toList() }
        // The flow completes by itself, and only after at least ten seconds of scanning.
        assertTrue(Duration.ofNanos(System.nanoTime() - start) >= Duration.ofSeconds(10))
        assertEquals(listOf(beacon.address), found.map { it.address })

        app.getSystemService(BluetoothManager::class.java)!!.adapter.disable()
        // With the adapter off, discovery ends with a CancellationException rather than an empty
        // list.
        assertThrows(CancellationException::class.java) { runBlocking { DrivoTracker.discoverBeacons().toList() } }
    }

    @Test
    fun setupStoresTheServerConfigAndPairsTheBeacon() {
        pair()
        val stored = runBlocking { app.configDataStore.data.first().sdkConfig }
        // Pairing stores the server's configuration, here with the WIFI_ONLY upload mode, and
        // writes these three values to the tx characteristic in this order.
        assertEquals("WIFI_ONLY", stored!!.trip.dataUpload.name)
        assertEquals(listOf("01", "1002e80300", "11001e00040201"), written(GattUuids.txCharacteristic))

        // The next server call answers 503, and setupBeacon then fails with NoConnection.
        TestHost.server.failNext(503)
        assertThrows(DrivoSDKError.NoConnection::class.java) { runBlocking { DrivoTracker.setupBeacon(peripheral) } }
    }

    @Test
    fun recordingAuthenticatesTheBeaconAndStartsTheTrip() {
        pair()
        // Clearing the writes leaves only those made while recording, so the tx list below shows
        // that recording repeats the three pairing writes.
        beacon.written.clear()
        record()
        assertEquals(beacon.address, DrivoTracker.getBeaconId().value)
        assertTrue(DrivoTracker.getBeaconPaired().value)
        TestHost.waitFor { written(GattUuids.rxCharacteristic).takeIf { it.lastOrNull() == "c105" } }
        assertEquals(2.toByte(), beacon.txPower)
        assertEquals(listOf("01", "1002e80300", "11001e00040201"), written(GattUuids.txCharacteristic))

        // A disconnect opens a new GATT link, seen as one more entry in bluetoothGatts, and the
        // connected flow turns true again.
        val links = shadowOf(beacon.device).bluetoothGatts.size
        beacon.disconnect()
        TestHost.waitFor { shadowOf(beacon.device).bluetoothGatts.size.takeIf { it > links } }
        TestHost.waitFor { DrivoTracker.getBluetoothConnected().value.takeIf { it } }

        // A silent beacon does not answer. After the first disconnect the next link opens at once.
        // After the second, no link has opened at 29 s but one has at 30 s: beforeAuthorization +
        // 1, then + 2.
        beacon.silent = true
        val beforeAuthorization = shadowOf(beacon.device).bluetoothGatts.size
        beacon.disconnect()
        TestHost.waitFor { shadowOf(beacon.device).bluetoothGatts.size.takeIf { it > beforeAuthorization } }
        beacon.disconnect()
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS)
        assertEquals(beforeAuthorization + 1, shadowOf(beacon.device).bluetoothGatts.size)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(beforeAuthorization + 2, shadowOf(beacon.device).bluetoothGatts.size)
    }

    @Test
    fun beaconDataWithStatusZeroEndsInTheBeaconFile() {
        pair()
        val recorder = record()
        // Beacon data is sent only after the sensor notification has started.
        TestHost.waitFor { log().takeIf { it.contains("Sensor notification started") } }
        val file = File(DrivoPersistenceManager.getBeaconDir(), recorder.data.uploadId)
        val before = file.length()
        beacon.sendData(byteArrayOf(0x10, 0x00, 1, 2, 3))
        // A five-byte payload lengthens the file by 13 bytes, the payload plus 8 more. The payload
        // itself is the last 5 bytes.
        TestHost.waitFor { file.length().takeIf { it == before + 8 + 5 } }
        assertArrayEquals(byteArrayOf(0x10, 0x00, 1, 2, 3), file.readBytes().takeLast(5).toByteArray())

        // Data with status 1 is logged as not a success and adds nothing, so the file stays at
        // before + 13.
        beacon.sendData(byteArrayOf(9, 9), status = 1)
        TestHost.waitFor { log().takeIf { it.contains("Response status code is not success") } }
        assertEquals(before + 13, file.length())
    }

    @Test
    fun newerStoredFirmwareIsWrittenToTheBeacon() {
        val image = ByteArray(1000) { (it * 7).toByte() }
        // The stored images are 2.8 and 2.10 and the beacon reports 2.9_0001. Only 2.10 may be
        // sent, so versions compare part by part as numbers (10 > 9), not as text, where "2.10"
        // would sort before "2.9".
        File(app.getDir("firmware", Context.MODE_PRIVATE), "2.8").writeBytes(ByteArray(1000))
        File(app.getDir("firmware", Context.MODE_PRIVATE), "2.10").writeBytes(image)
        beacon = StandInBeacon(app, firmware = "2.9_0001")
        pair()
        record()
        TestHost.waitFor { log().takeIf { it.contains("FirmwareUpdateHandler|didChangeOAD: Update finished") } }
        assertArrayEquals(image, beacon.image.toByteArray())
        assertEquals(listOf("01", "03", "04"), written(GattUuids.configCharacteristic))
        // The one data write is 22 bytes taken from the image at offsets 0–7, 12–13, 16–19, 24–27
        // and 32–35.
        val identity = image.sliceArray(0..7) + image.sliceArray(12..13) + image.sliceArray(16..19) +
            image.sliceArray(24..27) + image.sliceArray(32..35)
        assertEquals(listOf(ByteReader.toHexString(identity)), written(GattUuids.dataCharacteristic))
    }

    @Test
    fun locationUpdatesBecomeTheSavedTrip() {
        // The trip recorder takes its location client from this factory, so it must be set before
        // recording starts.
        DrivoTripRecorder.locationClientFactory = ::StandInLocationClient
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        pair()
        val recorder = record()
        TestHost.waitFor { log().takeIf { it.contains("Registered for location updates.") } }
        // Two fixes one second apart, with speeds 10 and 11. The points lie roughly 134 m apart,
        // which the distance check below relies on.
        listOf(47.3700 to 8.5400, 47.3710 to 8.5410).forEachIndexed { i, (lat, lon) ->
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; speed = 10f + i; time = 5000L + i
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            })
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
        DrivoTracker.stopDetection()

        val trip = File(DrivoPersistenceManager.getTripDir(), recorder.data.uploadId).readText()
        // The saved trip holds the second fix with its coordinates and speed.
        assertTrue(trip, trip.contains("\"lat\":47.371,\"lon\":8.541,\"speed\":11.0"))
        assertTrue(recorder.data.distance > 100f)
        // stopDetection enqueues unique work named by the trip's uploadId, and the test waits
        // until four work infos exist under that name.
        TestHost.waitFor { WorkManager.getInstance(app).getWorkInfosForUniqueWork(recorder.data.uploadId).get().takeIf { it.size == 4 } }

        // Without a location permission the next recording asks for no updates.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        record()
        TestHost.waitFor { log().takeIf { it.contains("Insufficient location permission") } }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The text appears once across the whole log, from the first recording only, because the
        // second had no permission.
        assertEquals(1, Regex("Location update registration completed").findAll(log()).count())
    }

    @Test
    fun pairingFailuresEndTheSetupWithBleError() {
        beacon.advertise()
        // The beacon answers with status 1, and setupBeacon turns that into BLEError.
        beacon.answerStatus = 1
        assertThrows(DrivoSDKError.BLEError::class.java) { TestHost.inBackground { DrivoTracker.setupBeacon(peripheral) } }

        // No tx characteristic after the MTU change, a failed write, a characteristic without its
        // client configuration descriptor.
        val manager = BeaconRegistrationManager()
        // allowCharacteristicNotification lets the shadow accept notifications for this
        // characteristic. The failure must then come from its missing descriptor.
        val bare = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        shadowOf(peripheral.gatt).allowCharacteristicNotification(bare)
        listOf<() -> Unit>(
            { manager.callback.onMtuChanged(DrivoPeripheral(beacon.name, beacon.device), 247) },
            { manager.callback.onWriteFailed(peripheral) },
            { ReadCharacteristicTask(bare, peripheral).invoke() },
        ).forEach { event ->
            var result: Result<Unit>? = null
            // Each event gets a new continuation, so each result is checked alone. assertSame
            // requires the one shared BLEError object.
            manager.continuation = Continuation(EmptyCoroutineContext) { result = it }
            // The callback is attached again before each event so that the event reaches this
            // manager.
            peripheral.setCallback(manager.callback)
            event()
            assertSame(DrivoSDKError.BLEError, result?.exceptionOrNull())
        }
    }

    @Test
    fun resetForgetsTheBeaconAndStopEndsDetection() {
        pair()
        record()
        // A reset clears the beacon id, the paired flag, the controller's connected device and the
        // trip recorder, all at once.
        DrivoTracker.resetBeacon()
        assertNull(DrivoTracker.getBeaconId().value)
        assertFalse(DrivoTracker.getBeaconPaired().value)
        assertNull(DrivoTracker.controller.connectionStartedState.connectedDevice)
        assertNull(AppGlobals.tripRecorder)

        DrivoTracker.startRecording(peripheral)
        DrivoTracker.stopDetection()
        // Calling stopDetection a second time must not throw, and afterwards no LE scan may be
        // left active.
        DrivoTracker.stopDetection()
        assertNull(DrivoTracker.controller.connectionStartedState.connectedDevice)
        assertTrue(shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner).activeScans.isEmpty())
        // After stopping, the Bluetooth state broadcast still reaches the flow.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        ShadowLooper.idleMainLooper()
        assertFalse(DrivoTracker.getBluetoothOn().value)
    }
}

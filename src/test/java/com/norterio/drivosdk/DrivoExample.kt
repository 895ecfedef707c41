package com.norterio.drivosdk

import com.norterio.drivosdk.stub.StandInBeacon
import com.norterio.drivosdk.stub.StandInLocationClient
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: a host app's part under Robolectric, against the stand-in server and a stand-in
 * beacon. Run it with `mvn -B test -Dtest=DrivoExample`; it prints what the SDK gives back.
 */
@RunWith(RobolectricTestRunner::class)
class DrivoExample {
    @Test
    fun run() {
        // configure, setHost and setToken, with the permissions and Bluetooth that a phone gives.
        val app = TestHost.configure()
        DrivoTripRecorder.locationClientFactory = ::StandInLocationClient
        StandInBeacon(app).advertise()

        val beacons = runBlocking { DrivoTracker.discoverBeacons().toList() }
        println("Discovered: ${beacons.map { "${it.name} (${it.address})" }}")
        val beacon = beacons.first()

        TestHost.inBackground { DrivoTracker.setupBeacon(beacon) }
        println("Set up ${beacon.name}.")

        DrivoTracker.startRecording(beacon)
        TestHost.waitFor { DrivoTracker.getBluetoothConnected().value.takeIf { it } }
        val trip = TestHost.waitFor { AppGlobals.tripRecorder }.data
        println("Recording trip ${trip.uploadId}: beacon ${DrivoTracker.getBeaconId().value}, paired ${DrivoTracker.getBeaconPaired().value}")

        DrivoTracker.stopDetection()
        println("Stopped. Bluetooth connected: ${DrivoTracker.getBluetoothConnected().value}; trip saved: ${trip.uploadId in DrivoPersistenceManager.getTripDir()!!.list()!!}")
        println("SDK log:\n" + runBlocking { DrivoTracker.getLogs() })
    }
}

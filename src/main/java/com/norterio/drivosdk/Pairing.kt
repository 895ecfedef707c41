package com.norterio.drivosdk

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import com.norterio.drivosdk.bluetooth.DrivoPeripheral
import com.norterio.drivosdk.data.model.remote.config.SDKConfig
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.Continuation

/** The continuation of a pairing that waits for its beacon. */
class ResultContinuation(continuation: Continuation<Unit>) : Continuation<Unit> by continuation

/**
 * Pairs a beacon: connects to it and lets BeaconRegistrationCallback authenticate it and write
 * its advertising settings; goPairing returns once advertising is on and throws BLEError else.
 */
class BeaconRegistrationManager {
    @JvmField var config: SDKConfig? = null
    @JvmField var pendingContinuation: ResultContinuation? = null
    @JvmField var authenticated = false
    @JvmField var beaconAuthHandler: GeneralState? = null
    @JvmField var beaconAdvertisementHandler: AdvertisementHandler? = null

    val callback: PeripheralCallback = BeaconRegistrationCallback(this)

    var continuation: Continuation<Unit>?
        get() = pendingContinuation
        set(value) {
            pendingContinuation = value?.let(::ResultContinuation)
        }

    suspend fun goPairing(beacon: DrivoPeripheral, sdkConfig: SDKConfig) {
        config = sdkConfig
        coroutineScope { SdkTaskRunner(4, this@BeaconRegistrationManager, beacon).invoke(this) }
    }
}

/** Finds the beacons that advertise nearby, for ten seconds a time. */
class DrivoBeaconDiscoveryManager {
    var discoverCallback: ScanCallback? = null

    val timer = Timer(true)

    fun discoverBeacons(): Flow<DrivoPeripheral> = callbackFlow(SdkTaskRunner(1, this, null))

    fun stopBluetoothScan() {
        discoverCallback?.let { BluetoothScanner.stopScan(it) }
        discoverCallback = null
        AppLog.log("DrivoBeaconDiscoveryManager", "stopBluetoothScan", "Stopped scan.")
    }
}

/** Sends each newly seen beacon, a device whose name starts with "Drivo", to the discovery flow. */
class DiscoverCallback(
    private val discovered: MutableSet<DrivoPeripheral>,
    private val manager: DrivoBeaconDiscoveryManager,
    private val producer: ProducerScope<*>,
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) = found(result)

    override fun onBatchScanResults(results: List<ScanResult>) = results.forEach(::found)

    override fun onScanFailed(errorCode: Int) {
        AppLog.log("DrivoBeaconDiscoveryManager", "onScanFailed", "Scan failed: $errorCode")
        manager.stopBluetoothScan()
        producer.close()
    }

    private fun found(result: ScanResult) {
        val name = result.scanRecord?.deviceName ?: return
        if (!name.startsWith("Drivo")) return
        val beacon = DrivoPeripheral(name, result.device)
        @Suppress("UNCHECKED_CAST")
        if (synchronized(discovered) { discovered.add(beacon) }) (producer as ProducerScope<DrivoPeripheral>).trySend(beacon)
    }
}

/** Ends a discovery when its window is over. */
class DiscoverTimeout(private val producer: ProducerScope<*>, private val discovered: Set<DrivoPeripheral>) : TimerTask() {
    override fun run() {
        AppLog.log("DrivoBeaconDiscoveryManager", "discoverTimeout", "Found ${synchronized(discovered) { discovered.size }} beacons.")
        producer.close()
    }
}

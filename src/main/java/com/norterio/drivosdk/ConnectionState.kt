package com.norterio.drivosdk

import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.datastore.core.DataStore
import com.norterio.drivosdk.bluetooth.DrivoPeripheral
import com.norterio.drivosdk.data.model.local.config.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/** A state flow whose value update(expected, value) sets; a null expected value sets it whatever it was. */
class ObservableValue<T>(initial: T) : MutableStateFlow<T> by MutableStateFlow(initial) {
    fun update(expected: T?, value: T) {
        if (expected == null) this.value = value else compareAndSet(expected, value)
    }
}

/**
 * The tracker's controller, made by configure: the context that the SDK reaches everywhere, the
 * Bluetooth on and connected states, beacon discovery, pairing and the recording connection.
 */
class ConnectionState(context: Context, val notification: Notification) {
    /** Whether the recording connection has authenticated the beacon. */
    @JvmField
    var authenticated = false

    @JvmField
    val authFlow = ObservableValue(false)

    private val bluetoothOn = MutableStateFlow(false)

    val isBluetoothOn: StateFlow<Boolean> = bluetoothOn

    val isBluetoothConnected: StateFlow<Boolean> = authFlow

    val beaconScanner = DrivoBeaconDiscoveryManager()

    val pairingState = BeaconRegistrationManager()

    val connectionStartedState = ConnectionStartedState(this)

    private val adapterReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            bluetoothOn.value = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON
        }
    }

    private val appContext = context.applicationContext ?: context

    init {
        contextRef = WeakReference(appContext)
        bluetoothOn.value = BluetoothUtils.bluetoothManager?.adapter?.isEnabled == true
        appContext.registerReceiver(adapterReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        if (logTaskStarted.compareAndSet(false, true)) {
            CoroutineScope(Dispatchers.IO).launch(block = SdkTaskRunner(6, null, null))
        }
    }

    /** Stops detection: no scan, no beacon link, no trip. */
    fun stop() {
        beaconScanner.stopBluetoothScan()
        connectionStartedState.goDiscovering()
    }

    companion object {
        /** The app's context, once configure has run. */
        @JvmField
        var contextRef: WeakReference<Context>? = null

        private val logTaskStarted = AtomicBoolean()
    }
}

/** The recording connection to the paired beacon. */
class ConnectionStartedState(@JvmField val state: ConnectionState) {
    val session = BeaconSession(this)

    val beaconRxAction: PeripheralCallback = BeaconHandler(session)

    var connectedDevice: DrivoPeripheral?
        get() = session.peripheral
        set(value) {
            session.peripheral = value
        }

    /** Waits for the beacon: connects when it advertises. */
    fun goIdle() = session.scan()

    /** Leaves the beacon: back to discovering and pairing one. */
    fun goDiscovering() {
        session.peripheral?.deregisterCallback(beaconRxAction)
        session.release()
        reset()
        session.peripheral = null
    }

    /** The link is gone: not authenticated any more. */
    fun reset() {
        state.authenticated = false
        state.authFlow.update(null, false)
    }

    companion object {
        @JvmStatic
        fun setBeaconId(beaconId: String?) = DrivoPreferenceManager.setBeaconId(beaconId)
    }
}

/**
 * The beacon's recording session: its link, the states that its messages go to, and the scan
 * that finds it again.
 */
class BeaconSession(@JvmField val connection: ConnectionStartedState) {
    @JvmField var peripheral: DrivoPeripheral? = null
    @JvmField var generalState: GeneralState? = null
    @JvmField var activeState: OperationState? = null
    @JvmField var authorizedState: OperationState? = null
    @JvmField var authorized = false

    val configStore: DataStore<Config>? get() = ConnectionState.contextRef?.get()?.configDataStore

    private var scanCallback: ScanCallback? = null

    /** Whether the session has asked its beacon for a link since the last release. */
    private var linking = false

    /** Scans for the paired beacon and connects when it advertises. */
    @Synchronized
    fun scan() {
        val address = getBeaconName() ?: return
        val beacon = peripheral ?: return
        if (linking || scanCallback != null) return
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) = found(beacon)

            override fun onBatchScanResults(results: List<ScanResult>) = found(beacon)
        }
        scanCallback = callback
        val filters = listOf(ScanFilter.Builder().setDeviceAddress(address).build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
        if (!BluetoothScanner.startScan(filters, settings, callback)) {
            scanCallback = null
            AppLog.log("DrivoBeaconManager", "scanForBeacon", "Cannot scan for beacon $address.")
        }
    }

    @Synchronized
    private fun found(beacon: DrivoPeripheral) {
        stopScan()
        if (linking) return
        linking = true
        beacon.setCallback(connection.beaconRxAction)
        beacon.connect()
    }

    private fun stopScan() {
        scanCallback?.let { BluetoothScanner.stopScan(it) }
        scanCallback = null
    }

    /** Drops the link and the states, and ends the trip that the link carried. */
    @Synchronized
    fun release() {
        stopScan()
        linking = false
        generalState = null
        activeState = null
        authorizedState = null
        peripheral?.let {
            it.gatt?.close()
            it.gatt = null
            synchronized(it.queueLock) {
                it.operationQueue.clear()
                it.queueBusy = false
            }
        }
        AppGlobals.tripRecorder?.stop()
        AppGlobals.tripRecorder = null
    }

    companion object {
        /** The paired beacon's address. */
        @JvmStatic
        fun getBeaconName(): String? = DrivoPreferenceManager.beaconId.value
    }
}

val DataStore<Config>.configSource: Flow<Config> get() = data

suspend fun <T> Flow<T>.awaitValue(): T = first()

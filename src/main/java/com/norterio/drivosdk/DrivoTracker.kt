/*
 * Serves as the SDK's single entry point: configure must run first, since it builds the
 * ConnectionState that many other calls reach through the lateinit controller. Beacon and setting
 * queries are read from ConnectionState or DrivoPreferenceManager state flows. setupBeacon fetches
 * and stores the SDK config before pairing. startRecording then binds the beacon and moves the
 * connection state to idle, while resetBeacon forgets the beacon and returns to discovery.
 */
package com.norterio.drivosdk

import android.app.Notification
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.norterio.drivosdk.bluetooth.DrivoPeripheral
import com.norterio.drivosdk.data.model.local.config.Config
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import java.io.IOException
import retrofit2.HttpException
import java.lang.ref.WeakReference

object DrivoTracker : DrivoApi {

    /**
     * Held weakly so this object does not keep the Context alive; setupBeacon fails with
     * NotInitialized once it has been cleared.
     */
    private lateinit var context: WeakReference<Context>

    /**
     * Reading it before configure throws UninitializedPropertyAccessException, and each configure
     * call replaces it.
     */
    lateinit var controller: ConnectionState

    override fun configure(context: Context, notification: Notification) {
        this.context = WeakReference(context)
        DrivoPreferenceManager.setContext(context)
        controller = ConnectionState(context, notification)
    }

    override fun discoverBeacons(): Flow<DrivoPeripheral> = controller.beaconScanner.discoverBeacons()

    override fun getBeaconPaired(): StateFlow<Boolean> = DrivoPreferenceManager.beaconPaired

    override fun getBeaconId(): StateFlow<String?> = DrivoPreferenceManager.beaconId

    override fun getCellularUploadState(): StateFlow<Boolean> = DrivoPreferenceManager.isCellularUploadOn

    override fun getBluetoothOn(): StateFlow<Boolean> = controller.isBluetoothOn

    override fun getBluetoothConnected(): StateFlow<Boolean> = controller.isBluetoothConnected

    override suspend fun getLogs(): String = AppLog.getLogs()

    override fun getTripData(): Bus = tripData

    override fun resetBeacon() {
        with(controller.connectionStartedState) {
            // forget the paired beacon
            ConnectionStartedState.setBeaconId(null)
            // disconnect beacon
            connectedDevice?.disconnect()
            // back to pairing state
            goDiscovering()
        }
    }

    override fun setCellularUpload(setting: Boolean) {
        DrivoPreferenceManager.cellularUploadSetting = setting
    }

    override fun setHost(sdkHost: String) {
        AppLog.log("DrivoTracker", "setHost", "Setting sdk host: $sdkHost")
        DrivoPreferenceManager.setHost(sdkHost)
    }

    override fun setToken(drivoToken: String) {
        AppLog.log("DrivoTracker", "setToken", "Setting drivo token.")
        DrivoPreferenceManager.setToken(drivoToken)
    }

    override suspend fun setupBeacon(beacon: DrivoPeripheral) {
        val context = this.context.get() ?: throw DrivoSDKError.NotInitialized
        // Network and HTTP failures both surface as NoConnection, and pairing is not reached.
        val sdkConfig = try {
            ApiManager.getSdkConfig()
        } catch (e: IOException) {
            throw DrivoSDKError.NoConnection
        } catch (e: HttpException) {
            throw DrivoSDKError.NoConnection
        }
        try {
            // The config is persisted before pairing, so a failed write stops with FSError and
            // goPairing never runs.
            context.configDataStore.updateData { Config(sdkConfig) }
        } catch (e: IOException) {
            throw DrivoSDKError.FSError
        }

        controller.pairingState.goPairing(beacon = beacon, sdkConfig = sdkConfig)
    }

    override fun startRecording(beacon: DrivoPeripheral) {
        with(controller.connectionStartedState) {
            ConnectionStartedState.setBeaconId(beacon.address)
            connectedDevice = beacon
            beacon.setCallback(beaconRxAction)
            // The GATT state is queried only when BLUETOOTH_CONNECT is granted, or below Android
            // 12 where it is not a runtime permission; otherwise connectionState stays
            // disconnected and onDisconnected is reported.
            val context = ConnectionState.contextRef?.get()
            var connectionState = BluetoothProfile.STATE_DISCONNECTED
            if (context != null &&
                (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") ==
                    PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            ) {
                val bluetoothManager = BluetoothUtils.bluetoothManager
                if (bluetoothManager != null) {
                    connectionState = bluetoothManager.getConnectionState(beacon.device, BluetoothProfile.GATT)
                }
            }
            if (connectionState == BluetoothProfile.STATE_CONNECTED)
                beacon.getCallback()?.onConnected(beacon)  // the beacon is already connected
            else beacon.getCallback()?.onDisconnected(beacon)
            goIdle()
        }
    }

    override fun stopDetection() {
        controller.stop()
    }

    private val tripData: Bus = Bus()

    val osVersion: String = Build.VERSION.RELEASE

    val brand: String = Build.BRAND

    val model: String = Build.MODEL

    /**
     * Built on each read from values captured when the object was initialised, with a fixed sdk
     * version string.
     */
    val deviceInfo
        get() =
            "platform: Android, " +
                "system version: $osVersion, " +
                "vendor: $brand, " +
                "model: $model, " +
                "sdk version: 2.1.1"
}

/*
 * Declares the calls a host app makes on the SDK and the errors they end with. Settings and
 * Bluetooth status come back as state flows, which always hold a current value. There are four
 * errors, each a single object with a fixed message.
 */
package com.norterio.drivosdk

import android.app.Notification
import android.content.Context
import com.norterio.drivosdk.bluetooth.DrivoPeripheral
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** What a host app calls on the SDK. */
interface DrivoApi {
    fun configure(context: Context, notification: Notification)

    fun discoverBeacons(): Flow<DrivoPeripheral>

    fun getBeaconPaired(): StateFlow<Boolean>

    fun getBeaconId(): StateFlow<String?>

    fun getCellularUploadState(): StateFlow<Boolean>

    fun getBluetoothOn(): StateFlow<Boolean>

    fun getBluetoothConnected(): StateFlow<Boolean>

    suspend fun getLogs(): String

    fun getTripData(): Bus

    fun resetBeacon()

    fun setCellularUpload(setting: Boolean)

    fun setHost(sdkHost: String)

    fun setToken(drivoToken: String)

    /**
     * A suspend call, so it must run inside a coroutine and can end with one of the errors below.
     */
    suspend fun setupBeacon(beacon: DrivoPeripheral)

    fun startRecording(beacon: DrivoPeripheral)

    fun stopDetection()
}

/** The errors that the SDK's calls end with. */
sealed class DrivoSDKError(message: String) : Exception(message) {
    /**
     * Each error is one object, so callers can compare it with == or match it in a when over the
     * sealed class.
     */
    object NotInitialized : DrivoSDKError("The SDK is not configured.")

    object NoConnection : DrivoSDKError("The server could not be reached.")

    object FSError : DrivoSDKError("The configuration could not be stored.")

    object BLEError : DrivoSDKError("The beacon could not be set up.")
}

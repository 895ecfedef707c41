/*
 * Keeps the SDK's settings in the drivo_sdk shared preferences. It mirrors the beacon id, whether
 * a beacon is paired, and cellular upload in state flows. setContext must run before the other
 * members, since it opens the preferences that they read and write, and it loads the flows from
 * them. Each setter writes its preference with apply and then sets its flow, so observers see the
 * new value at once while the disk write finishes in the background.
 */
package com.norterio.drivosdk

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The SDK's settings as flows: the paired beacon, cellular upload, and the server host and token. */
object DrivoPreferenceManager {
    private val beaconIdFlow = MutableStateFlow<String?>(null)
    private val beaconPairedFlow = MutableStateFlow(false)
    private val cellularUploadFlow = MutableStateFlow(false)

    val beaconId: StateFlow<String?> = beaconIdFlow.asStateFlow()
    val beaconPaired: StateFlow<Boolean> = beaconPairedFlow.asStateFlow()
    val isCellularUploadOn: StateFlow<Boolean> = cellularUploadFlow.asStateFlow()

    /**
     * Reads the flow, not the preferences, so it reflects the last value set.
     */
    var cellularUploadSetting: Boolean
        get() = cellularUploadFlow.value
        set(value) {
            SdkPreferences.preferences.edit().putBoolean("cellularUpload", value).apply()
            cellularUploadFlow.value = value
        }

    /** The server's base URL, as setHost stored it. */
    val host: String? get() = SdkPreferences.preferences.getString("sdkHost", null)

    fun setContext(context: Context) {
        SdkPreferences.preferences = context.getSharedPreferences("drivo_sdk", Context.MODE_PRIVATE)
        beaconIdFlow.value = SdkPreferences.preferences.getString("bluetoothDevice", null)
        // Paired means only that a beacon id is stored: a null id is not paired.
        beaconPairedFlow.value = beaconIdFlow.value != null
        cellularUploadFlow.value = SdkPreferences.preferences.getBoolean("cellularUpload", false)
    }

    fun setHost(host: String) {
        SdkPreferences.preferences.edit().putString("sdkHost", host).apply()
    }

    /**
     * Only stored; nothing here reads the token back.
     */
    fun setToken(token: String) {
        SdkPreferences.preferences.edit().putString("drivoToken", token).apply()
    }

    /**
     * A null id removes the pairing, because putString with null removes the key, and paired turns
     * false.
     */
    fun setBeaconId(beaconId: String?) {
        SdkPreferences.preferences.edit().putString("bluetoothDevice", beaconId).apply()
        beaconIdFlow.value = beaconId
        beaconPairedFlow.value = beaconId != null
    }
}

/*
 * Connects a beacon peripheral through the manager, raising isConnecting during the attempt and,
 * on success, moving on to location registration.
 */
package com.norterio.drivosdk

import androidx.lifecycle.viewModelScope
import com.norterio.drivosdk.bluetooth.DrivoPeripheral
import kotlinx.coroutines.launch

class ConnectPeripheralCoroutine(
    private val peripheralManager: PeripheralManager,
    private val peripheral: DrivoPeripheral,
) {
    suspend fun connectPeripheral() {
        peripheralManager.setStateCopy(
            peripheralManager.getStateCopy().copy(isConnecting = true)
        )
        val connected: Boolean = peripheralManager.beaconConnector.connectBeacon(
            peripheral
        )
        // Only a successful connection records the beacon id from the peripheral name and switches
        // registration to location mode.
        if (connected) {
            peripheralManager.sessionManager.setBeaconId(peripheral.name)
            peripheralManager
                .setRegistrationMode(PeripheralPermission.LOCATION)
            // launch does not suspend, so this method returns without waiting for the location
            // work.
            peripheralManager.viewModelScope.launch {
                LocationCoroutine(
                    peripheralManager,
                ).launch()
            }
        }
        // Reached after either outcome of connectBeacon.
        peripheralManager
            .setStateCopy(peripheralManager.getStateCopy().copy(isConnecting = false))
    }
}

package com.norterio.drivosdk

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import java.util.UUID

/** The beacon's GATT services and characteristics. */
object GattUuids {
    @JvmField val mainService: UUID = UUID.fromString("d7a00001-5d1e-4c0b-9f4e-2b8d6a7c3e10")
    /** General messages: authentication and advertisement settings, written and answered here. */
    @JvmField val txCharacteristic: UUID = UUID.fromString("d7a00002-5d1e-4c0b-9f4e-2b8d6a7c3e10")
    /** Sensor messages: the data handlers' commands and the data stream. */
    @JvmField val rxCharacteristic: UUID = UUID.fromString("d7a00003-5d1e-4c0b-9f4e-2b8d6a7c3e10")
    @JvmField val commandService: UUID = UUID.fromString("d7a00010-5d1e-4c0b-9f4e-2b8d6a7c3e10")
    /** Reads as the firmware version text, such as "2.8_1234". */
    @JvmField val commandCharacteristic: UUID = UUID.fromString("d7a00011-5d1e-4c0b-9f4e-2b8d6a7c3e10")
    @JvmField val statusService: UUID = UUID.fromString("d7a00020-5d1e-4c0b-9f4e-2b8d6a7c3e10")
    /** Reads as the transmit power level 0 to 3 and takes a new one. */
    @JvmField val statusCharacteristic: UUID = UUID.fromString("d7a00021-5d1e-4c0b-9f4e-2b8d6a7c3e10")
    /** The firmware update service: control and image identity. */
    @JvmField val dataService: UUID = UUID.fromString("d7a00030-5d1e-4c0b-9f4e-2b8d6a7c3e10")
    @JvmField val configCharacteristic: UUID = UUID.fromString("d7a00031-5d1e-4c0b-9f4e-2b8d6a7c3e10")
    @JvmField val dataCharacteristic: UUID = UUID.fromString("d7a00032-5d1e-4c0b-9f4e-2b8d6a7c3e10")
    @JvmField val CLIENT_CONFIG_DESCRIPTOR: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}

object BeaconUuids {
    /** The standard battery service; its level reads as the beacon's voltage. */
    @JvmField val VOLTAGE_SERVICE: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
    @JvmField val VOLTAGE_CHARACTERISTIC: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
    @JvmField val OAD_SERVICE: UUID = GattUuids.dataService
    /** Takes one block of the firmware image. */
    @JvmField val OAD_BLOCK_CHARACTERISTIC: UUID = UUID.fromString("d7a00033-5d1e-4c0b-9f4e-2b8d6a7c3e10")
}

/** The first byte of the data handlers' commands and of the beacon's answers. */
object BeaconCommands {
    const val SET_SENSITIVITY: Byte = 0x21
    const val SET_FREQUENCY: Byte = 0x22
    const val NOTIFICATION_STARTED: Byte = 0x23

    @JvmField val START_NOTIFICATION = byteArrayOf(NOTIFICATION_STARTED)
}

object BluetoothUtils {
    val bluetoothManager: BluetoothManager?
        get() = ConnectionState.contextRef?.get()?.getSystemService(BluetoothManager::class.java)
}

/** LE scans on the adapter; a scan can't start while Bluetooth is off. */
object BluetoothScanner {
    private val scanner get() = BluetoothUtils.bluetoothManager?.adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner

    fun startScan(filters: List<ScanFilter>?, settings: ScanSettings, callback: ScanCallback?): Boolean {
        val scanner = scanner ?: return false
        return try {
            scanner.startScan(filters, settings, callback)
            true
        } catch (e: SecurityException) {
            AppLog.log("BluetoothScanner", "startScan", "No permission to scan: ${e.message}")
            false
        }
    }

    fun stopScan(callback: ScanCallback) {
        try {
            scanner?.stopScan(callback)
        } catch (e: SecurityException) {
            AppLog.log("BluetoothScanner", "stopScan", "No permission to stop the scan: ${e.message}")
        }
    }
}

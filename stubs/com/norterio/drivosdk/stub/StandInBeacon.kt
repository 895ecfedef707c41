/*
 * Stand-in for the beacon, a Bluetooth device that can't be had. It runs on Robolectric's
 * Bluetooth shadows: it advertises under its name to LE scans and, when the SDK connects, offers
 * the GATT services that the SDK looks up and answers its reads, writes and notifications as
 * BeaconHandler and the data handlers expect. Answers are posted to the main looper.
 */
package com.norterio.drivosdk.stub

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.norterio.drivosdk.BeaconUuids
import com.norterio.drivosdk.GattUuids
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.UUID

class StandInBeacon(
    context: Context,
    val name: String = "Drivo 0001",
    val address: String = "D7:A0:00:00:00:01",
    firmware: String = "3.2_0001",
) {
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val main = Handler(Looper.getMainLooper())

    val device: BluetoothDevice = adapter.getRemoteDevice(address).also {
        shadowOf(it).setName(name)
        shadowOf(it).setType(BluetoothDevice.DEVICE_TYPE_LE)
    }

    /** Every value the SDK wrote, with its characteristic, in order. */
    val written = mutableListOf<Pair<UUID, ByteArray>>()

    /** The firmware image that an update wrote, block by block. */
    val image = ByteArrayOutputStream()

    /** Image bytes per block of a firmware update. */
    var blockSize = 240

    var gatt: BluetoothGatt? = null
        private set

    private var app: BluetoothGattCallback? = null
    private var key = ByteArray(0)
    private var keyId: Byte = 0

    private fun characteristic(uuid: UUID, properties: Int, value: ByteArray? = null) =
        BluetoothGattCharacteristic(uuid, properties, 0).apply {
            if (properties and PROPERTY_NOTIFY != 0) addDescriptor(BluetoothGattDescriptor(GattUuids.CLIENT_CONFIG_DESCRIPTOR, 0))
            setValue(value)
        }

    private val tx = characteristic(GattUuids.txCharacteristic, PROPERTY_WRITE or PROPERTY_NOTIFY)
    private val rx = characteristic(GattUuids.rxCharacteristic, PROPERTY_WRITE or PROPERTY_NOTIFY)
    private val command = characteristic(GattUuids.commandCharacteristic, PROPERTY_READ, firmware.toByteArray())
    private val status = characteristic(GattUuids.statusCharacteristic, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY, byteArrayOf(0))
    private val config = characteristic(GattUuids.configCharacteristic, PROPERTY_WRITE or PROPERTY_NOTIFY)
    private val identity = characteristic(GattUuids.dataCharacteristic, PROPERTY_WRITE or PROPERTY_NOTIFY)
    private val block = characteristic(BeaconUuids.OAD_BLOCK_CHARACTERISTIC, PROPERTY_WRITE)
    private val battery = characteristic(BeaconUuids.VOLTAGE_CHARACTERISTIC, PROPERTY_READ, byteArrayOf(29))

    private val services = listOf(
        GattUuids.mainService to listOf(tx, rx),
        GattUuids.commandService to listOf(command),
        GattUuids.statusService to listOf(status),
        GattUuids.dataService to listOf(config, identity, block),
        BeaconUuids.VOLTAGE_SERVICE to listOf(battery),
    ).map { (uuid, characteristics) ->
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach(::addCharacteristic) }
    }

    /** The transmit power level that the SDK set last. */
    val txPower: Byte get() = status.value[0]

    init {
        shadowOf(device).setGattConnectionInterceptor(::accept)
    }

    /** Whether the beacon leaves the SDK's writes unanswered. */
    var silent = false

    /** The status byte of its answers to the SDK's commands; 0 is success. */
    var answerStatus: Byte = 0

    /** Advertises: the LE scans that run, and those that start from now on, see the beacon. */
    fun advertise() {
        val advertisement = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, 0L)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.activeScans.filter { scan -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Sends one data record on the sensor characteristic, with the given status. */
    fun sendData(payload: ByteArray, status: Byte = 0) = notify(rx, byteArrayOf(0x41, status, 0) + payload)

    /** Drops the link. */
    fun disconnect() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    private fun accept(gatt: BluetoothGatt) {
        this.gatt = gatt
        val shadow = shadowOf(gatt)
        services.forEach(shadow::addDiscoverableService)
        listOf(tx, rx, status, config, identity).forEach(shadow::allowCharacteristicNotification)
        val app = shadow.gattCallback
        this.app = app
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, s: Int, state: Int) = app.onConnectionStateChange(g, s, state)
            override fun onServicesDiscovered(g: BluetoothGatt, s: Int) = app.onServicesDiscovered(g, s)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, s: Int) = app.onMtuChanged(g, mtu, s)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, s: Int) = app.onDescriptorWrite(g, d, s)
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray, s: Int) =
                app.onCharacteristicRead(g, c, v, s)

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, s: Int) {
                val value = shadow.latestWrittenBytes.copyOf()
                app.onCharacteristicWrite(g, c, s)
                main.post { answer(c, value) }
            }
        })
        main.post { shadow.notifyConnection(address) }
    }

    private fun answer(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        written += characteristic.uuid to value
        if (silent) return
        when (characteristic) {
            tx -> notify(tx, byteArrayOf(value[0], answerStatus))
            rx -> notify(rx, sensorAnswer(value))
            status -> status.setValue(value)
            config -> update(value)
            identity -> notify(identity, byteArrayOf(0))
            block -> {
                image.write(value, 4, value.size - 4)
                if (value.size - 4 < blockSize) notify(config, byteArrayOf(18, 14)) else requestBlock(littleEndian(value) + 1)
            }
        }
    }

    /** The data handlers' commands: each answer is the command byte, status 0 and the values asked for. */
    private fun sensorAnswer(value: ByteArray): ByteArray {
        val head = byteArrayOf(value[0], 0)
        return when (value[0].toInt() and 0xff) {
            0x21, 0x22, 0xc1 -> head + value.copyOfRange(1, value.size)
            0x04 -> head + key + key
            0xc4 -> head.also { key = value.copyOfRange(1, 1 + (value.size - 1) / 2) }
            0x03 -> head + 0
            0x06 -> head + keyId
            0xc6 -> head.also { keyId = value[1] }
            else -> head
        }
    }

    /** The firmware update's control: 1 asks for the block size, 3 starts the blocks, 4 activates. */
    private fun update(value: ByteArray) = when (value[0].toInt()) {
        1 -> notify(config, byteArrayOf(1, ((blockSize + 4) and 0xff).toByte(), ((blockSize + 4) shr 8).toByte()))
        3 -> requestBlock(0)
        4 -> notify(config, byteArrayOf(4, 0))
        else -> Unit
    }

    private fun requestBlock(index: Int) =
        notify(config, byteArrayOf(18, 0, index.toByte(), (index shr 8).toByte(), (index shr 16).toByte(), (index shr 24).toByte()))

    private fun littleEndian(bytes: ByteArray) = (0..3).sumOf { (bytes[it].toInt() and 0xff) shl (8 * it) }

    private fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        main.post {
            val gatt = gatt ?: return@post
            characteristic.setValue(value)
            app?.onCharacteristicChanged(gatt, characteristic, value)
        }
    }
}

/*
 * Runs the beacon link's GATT steps and sends GATT events back to the peripheral's callback. A
 * GattOperation, when invoked, asks for service discovery or a larger MTU. If the request cannot
 * start, it reports the failure at once. PeripheralGattCallback turns each finished operation's
 * event into a callback call, clears queueBusy under queueLock, and then calls enqueue(null). A
 * disconnect empties the queue instead. mayConnect stops operations when there is no context or
 * when, from API 31, BLUETOOTH_CONNECT is not granted.
 */
package com.norterio.drivosdk

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.norterio.drivosdk.bluetooth.DrivoPeripheral

/** Whether the app may use the GATT link: BLUETOOTH_CONNECT is a runtime permission from API 31. */
internal fun mayConnect(): Boolean {
    // Without the context that ConnectionState stores, no permission check can be made, so the
    // answer is false.
    val context = ConnectionState.contextRef?.get() ?: return false
    // Below Android 12 the permission is granted at install, so only newer releases check it.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED
}

/** A queued GATT step of the connection: kind 0 discovers the services, kind 1 asks for a larger MTU. */
class GattOperation(private val peripheral: DrivoPeripheral, private val kind: Int) : CoroutineScopeHolder {
    override fun invoke(): Any {
        // A missing gatt or a missing permission both leave gatt null, so both lead to the failure
        // report.
        val gatt = peripheral.gatt?.takeIf { mayConnect() }
        if (kind == 0) {
            // False means the request never started, so no onServicesDiscovered will follow; the
            // failure is reported here instead.
            if (gatt?.discoverServices() != true) peripheral.callback?.onServiceDiscoveryFailed(peripheral)
        } else if (gatt?.requestMtu(MTU) != true) {
            peripheral.callback?.onMtuChangeFailed(peripheral)
        }
        return Unit
    }

    private companion object {
        /**
         * onMtuChanged gives the MTU actually agreed, which can differ from this request.
         */
        const val MTU = 247
    }
}

/**
 * Hands a peripheral's GATT events to its callback, then starts the next queued operation, since
 * each event ends the operation that caused it.
 */
class PeripheralGattCallback(private val peripheral: DrivoPeripheral) : BluetoothGattCallback() {
    private val callback get() = peripheral.callback

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Connecting is not a queued operation, so it neither clears queueBusy nor calls enqueue.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // The event may come before connectGatt has returned and its gatt been stored.
            peripheral.gatt = gatt
            callback?.onConnected(peripheral)
            return
        }
        if (newState != BluetoothProfile.STATE_DISCONNECTED) return
        // A dropped link ends every pending operation, so the queue is emptied and marked idle for
        // the next connection.
        synchronized(peripheral.queueLock) {
            peripheral.operationQueue.clear()
            peripheral.queueBusy = false
        }
        // A clean disconnect reports onDisconnected; any other status is reported as a connection
        // failure of unknown cause.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback?.onDisconnected(peripheral)
        } else {
            callback?.onConnectionFailure(peripheral, ConnectionFailure.UNKNOWN)
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = done {
        if (status == BluetoothGatt.GATT_SUCCESS) it.onServicesDiscovered(peripheral, gatt.services) else it.onServiceDiscoveryFailed(peripheral)
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = done {
        if (status == BluetoothGatt.GATT_SUCCESS) it.onMtuChanged(peripheral, mtu) else it.onMtuChangeFailed(peripheral)
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = done {
        if (status == BluetoothGatt.GATT_SUCCESS) it.onCharacteristicRead(characteristic, peripheral) else it.onReadFailed(peripheral)
    }

    /**
     * From API 33 Android calls this form with the value. Storing the value on the characteristic
     * lets the older form handle both.
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        characteristic.value = value
        @Suppress("DEPRECATION")
        onCharacteristicRead(gatt, characteristic, status)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = done {
        if (status == BluetoothGatt.GATT_SUCCESS) it.onCharacteristicWritten(characteristic, peripheral) else it.onWriteFailed(peripheral)
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = done {
        if (status == BluetoothGatt.GATT_SUCCESS) it.onNotifySet(descriptor.characteristic, peripheral) else it.onNotifyFailed(peripheral)
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        callback?.onCharacteristicChanged(characteristic, peripheral)
    }

    /**
     * Same as the read above: the value is stored on the characteristic, then the older handler
     * reports it.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        characteristic.value = value
        @Suppress("DEPRECATION")
        onCharacteristicChanged(gatt, characteristic)
    }

    /**
     * queueBusy is cleared under queueLock before the report. After the report, enqueue(null) is
     * called without adding an operation.
     */
    private fun done(report: (PeripheralCallback) -> Unit) {
        synchronized(peripheral.queueLock) { peripheral.queueBusy = false }
        callback?.let(report)
        peripheral.enqueue(null)
    }
}

/** Turns on the notifications of [characteristic]. */
@Suppress("FunctionName")
fun EnableNotificationTask(peripheral: DrivoPeripheral, characteristic: BluetoothGattCharacteristic) =
    ReadCharacteristicTask(characteristic, peripheral)

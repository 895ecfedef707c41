/*
 * Runs one of two GATT steps on a peripheral, chosen by which constructor built the task: starting
 * a characteristic read, or enabling notifications on the characteristic. Both steps first need a
 * live context from ConnectionState.contextRef and either BLUETOOTH_CONNECT granted or an SDK
 * below S. A read that cannot start is logged and reported through the peripheral's callback, and
 * a notify setup whose descriptor write cannot start is reported the same way.
 */
package com.norterio.drivosdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.norterio.drivosdk.bluetooth.DrivoPeripheral;

import java.lang.ref.Reference;

import kotlin.Unit;

public final class ReadCharacteristicTask implements CoroutineScopeHolder {
    /**
     * 0 starts a read; any other value enables notifications.
     */
    public final int mode;
    public final BluetoothGattCharacteristic characteristic;
    public final DrivoPeripheral peripheral;

    /**
     * Characteristic-first argument order sets mode 1, the notification setup.
     */
    public ReadCharacteristicTask(BluetoothGattCharacteristic bluetoothGattCharacteristic, DrivoPeripheral drivoPeripheral) {
        this.mode = 1;
        this.characteristic = bluetoothGattCharacteristic;
        this.peripheral = drivoPeripheral;
    }

    /**
     * Peripheral-first argument order sets mode 0, the read.
     */
    public ReadCharacteristicTask(DrivoPeripheral drivoPeripheral, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        this.mode = 0;
        this.peripheral = drivoPeripheral;
        this.characteristic = bluetoothGattCharacteristic;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                {
                    // A missing or cleared context reference counts as failure, just like a
                    // missing gatt.
                    Reference contextRef = ConnectionState.contextRef;
                    Context context;
                    if (contextRef != null) {
                        context = (Context) contextRef.get();
                    } else {
                        context = null;
                    }
                    BluetoothGatt gatt;
                    boolean readStarted;
                    // Below API 31 BLUETOOTH_CONNECT is not a runtime permission, so the check is
                    // skipped there.
                    if (context != null
                            && (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED
                                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                            && (gatt = this.peripheral.gatt) != null) {
                        // readCharacteristic only reports whether the request was queued; the
                        // value itself arrives later through the GATT callback.
                        readStarted = gatt.readCharacteristic(this.characteristic);
                    } else {
                        readStarted = false;
                    }
                    if (!readStarted) {
                        AppLog.log("DrivoPeripheral", "readValue", "Failure on starting read.");
                    }
                    if (!readStarted) {
                        // onReadFailed runs only if the peripheral has a callback set; with a null
                        // callback the failure is only logged.
                        PeripheralCallback callback = this.peripheral.getCallback();
                        if (callback != null) {
                            callback.onReadFailed(this.peripheral);
                        }
                    }
                    return Unit.INSTANCE;
                }
            default:
                {
                    Reference contextRef = ConnectionState.contextRef;
                    Context context;
                    if (contextRef != null) {
                        context = (Context) contextRef.get();
                    } else {
                        context = null;
                    }
                    // Without a context or the permission, this mode returns quietly: nothing is
                    // logged and the callback is not told.
                    if (context != null
                            && (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED
                                    || Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) {
                        // 0x10 is the notify property bit
                        if ((this.characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                            AppLog.log("DrivoBeaconManagerCore", "onServicesDiscovered",
                                    "Read characteristic does not have notify property");
                        }
                        BluetoothGatt gatt = this.peripheral.gatt;
                        // setCharacteristicNotification only enables local delivery; the remote
                        // side also needs the descriptor write below.
                        if (gatt != null && gatt.setCharacteristicNotification(this.characteristic, true)) {
                            BluetoothGattDescriptor descriptor = this.characteristic.getDescriptor(GattUuids.CLIENT_CONFIG_DESCRIPTOR);
                            // A characteristic without the client configuration descriptor
                            // cannot turn on notifications: the write below counts as failed.
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            }
                            // The descriptor write uses the default write type, and the previous
                            // type is restored afterwards whether or not the write started.
                            int writeType = this.characteristic.getWriteType();
                            this.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            // Gatt is read again here, and if it has become null the write counts
                            // as failed.
                            BluetoothGatt currentGatt = this.peripheral.gatt;
                            if (descriptor == null || currentGatt == null || !currentGatt.writeDescriptor(descriptor)) {
                                AppLog.log("DrivoBeaconManagerCore", "onServicesDiscovered",
                                        "Failed writing notification descriptor");
                                // No write event follows, so the callback learns it here.
                                PeripheralCallback callback = this.peripheral.getCallback();
                                if (callback != null) {
                                    callback.onNotifyFailed(this.peripheral);
                                }
                            }
                            this.characteristic.setWriteType(writeType);
                        } else {
                            // A failed notification enable is only logged and, unlike a failed
                            // descriptor write, is not reported to the callback.
                            AppLog.log("DrivoBeaconManagerCore", "onServicesDiscovered",
                                    "Setting notify on read characteristic failed");
                        }
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}

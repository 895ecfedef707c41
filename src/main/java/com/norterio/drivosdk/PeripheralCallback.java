/*
 * Receives the events of a DrivoPeripheral's GATT session: connection, service discovery, MTU
 * change, notification setup, reads, writes and characteristic changes, each with its failure. It
 * also receives the beacon-level steps of advertising being enabled and authentication succeeding.
 * Only onConnecting and onReadFailed have empty default bodies, so implementers must handle every
 * other event.
 */
package com.norterio.drivosdk;

import android.bluetooth.BluetoothGattCharacteristic;

import com.norterio.drivosdk.bluetooth.DrivoPeripheral;

import java.util.List;

/** What a peripheral reports about its GATT link and the beacon's answers. */
public interface PeripheralCallback {
    default void onConnecting(DrivoPeripheral peripheral) {
    }

    void onConnected(DrivoPeripheral peripheral);

    void onConnectionFailure(DrivoPeripheral peripheral, ConnectionFailure failure);

    void onDisconnected(DrivoPeripheral peripheral);

    void onServicesDiscovered(DrivoPeripheral peripheral, List services);

    void onServiceDiscoveryFailed(DrivoPeripheral peripheral);

    void onMtuChanged(DrivoPeripheral peripheral, int mtu);

    void onMtuChangeFailed(DrivoPeripheral peripheral);

    /**
     * Passes the characteristic whose notifications were enabled.
     */
    void onNotifySet(BluetoothGattCharacteristic characteristic, DrivoPeripheral peripheral);

    void onNotifyFailed(DrivoPeripheral peripheral);

    void onCharacteristicRead(BluetoothGattCharacteristic characteristic, DrivoPeripheral peripheral);

    default void onReadFailed(DrivoPeripheral peripheral) {
    }

    void onCharacteristicWritten(BluetoothGattCharacteristic characteristic, DrivoPeripheral peripheral);

    void onWriteFailed(DrivoPeripheral peripheral);

    /**
     * Passes the characteristic that changed, carrying the value the peripheral sent.
     */
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, DrivoPeripheral peripheral);

    void onAdvertisementEnabled(DrivoPeripheral peripheral);

    void onAuthenticated(DrivoPeripheral peripheral);
}

/*
 * Wraps one Bluetooth device as a GATT peripheral. It opens or reuses a BluetoothGatt connection
 * over the LE transport, looks up the SDK's characteristics on the discovered services, and runs
 * reads and writes one at a time through a single-slot operation queue. Failures are reported to a
 * PeripheralCallback held only through a weak reference, so each failure path does nothing once
 * that callback is cleared or collected. The gatt field is shared by connect, disconnect and the
 * characteristic lookups; it stays null until connectGatt returns a connection, and until then
 * every lookup returns null. Identity is the device address alone.
 */
package com.norterio.drivosdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.norterio.drivosdk.AppContextProvider;
import com.norterio.drivosdk.AppLog;
import com.norterio.drivosdk.ActionWrapper;
import com.norterio.drivosdk.ConnectionFailure;
import com.norterio.drivosdk.ConnectionState;
import com.norterio.drivosdk.CoroutineScopeHolder;
import com.norterio.drivosdk.GattUuids;
import com.norterio.drivosdk.PeripheralCallback;
import com.norterio.drivosdk.PeripheralGattCallback;
import com.norterio.drivosdk.ReadCharacteristicTask;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

public final class DrivoPeripheral {
    /**
     * Weak, so this peripheral does not keep its listener alive; written by setCallback and read
     * through getCallback.
     */
    public WeakReference callbackRef;
    public boolean closed;
    public final String name;
    public final BluetoothDevice device;
    /**
     * Null until connectGatt returns a connection; later connect calls reconnect this object
     * instead of registering a new one.
     */
    public BluetoothGatt gatt;
    public final PeripheralGattCallback gattCallback;
    /**
     * Pending actions in FIFO order; only touched while holding queueLock.
     */
    public final LinkedList operationQueue;
    public final Object queueLock;
    /**
     * True from the moment a polled action starts; while set, enqueue only appends.
     */
    public boolean queueBusy;
    public boolean retrying;

    public DrivoPeripheral(String name, BluetoothDevice device) {
        this.name = name;
        this.device = device;
        this.operationQueue = new LinkedList();
        this.queueLock = new Object();
        // The same callback instance, bound to this peripheral, is passed to every connectGatt
        // call so connection events are routed back here.
        this.gattCallback = new PeripheralGattCallback(this);
    }

    public final String getName() {
        return this.name;
    }

    /**
     * The Kotlin null check throws if the platform returns a null address, so getAddress, equals
     * and hashCode can rely on a non-null string.
     */
    public final String getAddress() {
        String address = this.device.getAddress();
        Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
        return address;
    }

    /**
     * Returns null when there is no connection yet, the service was not discovered, or the service
     * lacks the characteristic. The getters below repeat this pattern; config and data share the
     * data service, and rx and tx share the main service.
     */
    public final BluetoothGattCharacteristic getConfigCharacteristic() {
        BluetoothGattService service;
        UUID uuid = GattUuids.dataService;
        BluetoothGatt bluetoothGatt = this.gatt;
        if (bluetoothGatt != null) {
            service = bluetoothGatt.getService(uuid);
        } else {
            service = null;
        }
        if (service != null) {
            return service.getCharacteristic(GattUuids.configCharacteristic);
        }
        return null;
    }

    public final BluetoothGattCharacteristic getDataCharacteristic() {
        BluetoothGattService service;
        UUID uuid = GattUuids.dataService;
        BluetoothGatt bluetoothGatt = this.gatt;
        if (bluetoothGatt != null) {
            service = bluetoothGatt.getService(uuid);
        } else {
            service = null;
        }
        if (service != null) {
            return service.getCharacteristic(GattUuids.dataCharacteristic);
        }
        return null;
    }

    public final BluetoothGattCharacteristic getCommandCharacteristic() {
        BluetoothGattService service;
        UUID uuid = GattUuids.commandService;
        BluetoothGatt bluetoothGatt = this.gatt;
        if (bluetoothGatt != null) {
            service = bluetoothGatt.getService(uuid);
        } else {
            service = null;
        }
        if (service != null) {
            return service.getCharacteristic(GattUuids.commandCharacteristic);
        }
        return null;
    }

    public final BluetoothGattCharacteristic getStatusCharacteristic() {
        BluetoothGattService service;
        UUID uuid = GattUuids.statusService;
        BluetoothGatt bluetoothGatt = this.gatt;
        if (bluetoothGatt != null) {
            service = bluetoothGatt.getService(uuid);
        } else {
            service = null;
        }
        if (service != null) {
            return service.getCharacteristic(GattUuids.statusCharacteristic);
        }
        return null;
    }

    public final BluetoothGattCharacteristic getRxCharacteristic() {
        BluetoothGattService service;
        UUID uuid = GattUuids.mainService;
        BluetoothGatt bluetoothGatt = this.gatt;
        if (bluetoothGatt != null) {
            service = bluetoothGatt.getService(uuid);
        } else {
            service = null;
        }
        if (service != null) {
            return service.getCharacteristic(GattUuids.rxCharacteristic);
        }
        return null;
    }

    public final BluetoothGattCharacteristic getTxCharacteristic() {
        BluetoothGattService service;
        UUID uuid = GattUuids.mainService;
        BluetoothGatt bluetoothGatt = this.gatt;
        if (bluetoothGatt != null) {
            service = bluetoothGatt.getService(uuid);
        } else {
            service = null;
        }
        if (service != null) {
            return service.getCharacteristic(GattUuids.txCharacteristic);
        }
        return null;
    }

    /**
     * Returns null both when no callback was ever set and when the weakly held callback has been
     * collected.
     */
    public final PeripheralCallback getCallback() {
        WeakReference weakReference = this.callbackRef;
        if (weakReference != null) {
            return (PeripheralCallback) weakReference.get();
        }
        return null;
    }

    /**
     * Uses connectDevice on API levels above R (Android 11) and connectLegacy otherwise; a
     * SecurityException from either, such as one thrown for a missing Bluetooth permission, is
     * reported as an UNKNOWN connection failure.
     */
    public final void connect() {
        try {
            this.retrying = false;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                connectDevice();
            } else {
                connectLegacy();
            }
        } catch (SecurityException e) {
            PeripheralCallback callback = getCallback();
            if (callback == null) {
                return;
            }
            callback.onConnectionFailure(this, ConnectionFailure.UNKNOWN);
        }
    }

    public final void connectLegacy() {
        // Keeps this path limited to R and below, the same split that connect makes.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            return;
        }
        AppLog.log("DrivoPeripheral", "connect", "Called. " + this.device);
        int type = this.device.getType();
        ConnectionFailure connectionFailure = ConnectionFailure.UNKNOWN;
        // Type 0 (unknown), 2 (LE) and 3 (dual) fall through to the GATT steps; 1 (classic) fails
        // with TYPE_CLASSIC, and any other value fails with UNKNOWN.
        if (type != 0) {
            if (type != 1) {
                if (type != 2 && type != 3) {
                    PeripheralCallback callback = getCallback();
                    if (callback == null) {
                        return;
                    }
                    callback.onConnectionFailure(this, connectionFailure);
                    return;
                }
            } else {
                PeripheralCallback callback2 = getCallback();
                if (callback2 == null) {
                    return;
                }
                callback2.onConnectionFailure(this, ConnectionFailure.TYPE_CLASSIC);
                return;
            }
        }
        // An existing gatt is reconnected rather than replaced; if BluetoothGatt.connect returns
        // false, the attempt is reported as failed.
        BluetoothGatt bluetoothGatt = this.gatt;
        if (bluetoothGatt != null) {
            AppLog.log("DrivoPeripheral", "connect", "Using previously established gatt for connection.");
            if (bluetoothGatt.connect()) {
                return;
            }
            PeripheralCallback callback3 = getCallback();
            if (callback3 == null) {
                return;
            }
            callback3.onConnectionFailure(this, connectionFailure);
            return;
        }
        Context context = AppContextProvider.getContext();
        if (context == null) {
            AppLog.log("DrivoPeripheral", "connect", "No context for gatt connection.");
            PeripheralCallback callback4 = getCallback();
            if (callback4 == null) {
                return;
            }
            callback4.onConnectionFailure(this, connectionFailure);
            return;
        }
        AppLog.log("DrivoPeripheral", "connect", "Registering gatt for device " + this.device.getAddress() + " of type " + this.device.getType() + '.');
        // autoConnect is false, so the platform makes a direct connection attempt; TRANSPORT_LE
        // keeps dual-mode devices on the LE transport.
        BluetoothGatt connectGatt = this.device.connectGatt(context, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
        // A null result is reported as a failure, but the assignment below still runs and leaves
        // gatt null, so the next connect registers from scratch.
        if (connectGatt == null) {
            PeripheralCallback callback5 = getCallback();
            if (callback5 != null) {
                callback5.onConnectionFailure(this, connectionFailure);
            }
        }
        this.gatt = connectGatt;
    }

    /**
     * Runs the same steps as connectLegacy without the API-level guard; connect uses this one
     * above R.
     */
    public final void connectDevice() {
        AppLog.log("DrivoPeripheral", "connect", "Called. " + this.device);
        int type = this.device.getType();
        ConnectionFailure connectionFailure = ConnectionFailure.UNKNOWN;
        if (type != 0) {
            if (type != 1) {
                if (type != 2 && type != 3) {
                    PeripheralCallback callback = getCallback();
                    if (callback == null) {
                        return;
                    }
                    callback.onConnectionFailure(this, connectionFailure);
                    return;
                }
            } else {
                PeripheralCallback callback2 = getCallback();
                if (callback2 == null) {
                    return;
                }
                callback2.onConnectionFailure(this, ConnectionFailure.TYPE_CLASSIC);
                return;
            }
        }
        BluetoothGatt bluetoothGatt = this.gatt;
        if (bluetoothGatt != null) {
            AppLog.log("DrivoPeripheral", "connect", "Using previously established gatt for connection.");
            if (bluetoothGatt.connect()) {
                return;
            }
            PeripheralCallback callback3 = getCallback();
            if (callback3 == null) {
                return;
            }
            callback3.onConnectionFailure(this, connectionFailure);
            return;
        }
        Context context = AppContextProvider.getContext();
        if (context == null) {
            AppLog.log("DrivoPeripheral", "connect", "No context for gatt connection.");
            PeripheralCallback callback4 = getCallback();
            if (callback4 == null) {
                return;
            }
            callback4.onConnectionFailure(this, connectionFailure);
            return;
        }
        AppLog.log("DrivoPeripheral", "connect", "Registering gatt for device " + this.device.getAddress() + " of type " + this.device.getType() + '.');
        BluetoothGatt connectGatt = this.device.connectGatt(context, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (connectGatt == null) {
            PeripheralCallback callback5 = getCallback();
            if (callback5 != null) {
                callback5.onConnectionFailure(this, connectionFailure);
            }
        }
        this.gatt = connectGatt;
    }

    /**
     * Needs a context from ConnectionState and returns quietly without one. From Android 12 (S) it
     * also needs BLUETOOTH_CONNECT granted; below S that check is skipped. It only calls
     * BluetoothGatt.disconnect and keeps the gatt object, so a later connect reuses it.
     */
    public final void disconnect() {
        Reference contextRef = ConnectionState.contextRef;
        Context context;
        if (contextRef != null) {
            context = (Context) contextRef.get();
        } else {
            context = null;
        }
        if (context != null) {
            boolean permitted = false;
            if ((ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                permitted = true;
            }
            if (permitted) {
                BluetoothGatt bluetoothGatt = this.gatt;
                if (bluetoothGatt == null) {
                    return;
                }
                bluetoothGatt.disconnect();
                return;
            }
            return;
        }
    }

    public final void setCallback(PeripheralCallback value) {
        AppLog.log("DrivoPeripheral", "callback", "didSet: " + value);
        // A new reference is made each time; setCallback(null) gives a reference whose get()
        // returns null, which getCallback treats as having no callback.
        this.callbackRef = new WeakReference(value);
    }

    public final void enqueueCharacteristic(BluetoothGattCharacteristic characteristic) {
        // The read waits behind any pending operations in the queue.
        enqueue(new ReadCharacteristicTask(this, characteristic));
    }

    public final void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        Intrinsics.checkNotNullParameter(characteristic, "characteristic");
        Intrinsics.checkNotNullParameter(value, "value");
        // Writes go through the same queue as reads, so neither starts while another queued action
        // is running.
        enqueue(new ActionWrapper(this, characteristic, value, 0));
    }

    /**
     * Under queueLock, it appends the action and, if nothing is running, polls the head and
     * invokes it on the calling thread while still holding the lock. Passing null appends nothing
     * but still starts the next queued action when the queue is idle. Example: with queueBusy
     * false and an empty queue, enqueue(a) adds a, polls it back, sets queueBusy and invokes a; a
     * later enqueue(b) only appends b.
     */
    public final void enqueue(CoroutineScopeHolder action) {
        synchronized (this.queueLock) {
            if (action != null) {
                this.operationQueue.add(action);
            }
            // Only one operation runs at a time; the next one starts once the queue is free.
            if (this.queueBusy) {
                return;
            }
            CoroutineScopeHolder poll = (CoroutineScopeHolder) this.operationQueue.poll();
            if (poll != null) {
                // Set before invoke, so an enqueue made from inside the action (synchronized is
                // reentrant on the same thread) only appends instead of starting a second action.
                this.queueBusy = true;
                poll.invoke();
            }
        }
    }

    public final void deregisterCallback(PeripheralCallback callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Clears the callback only when the caller is still the registered one, so an older
        // listener's deregister does not remove a newer listener.
        if (!callback.equals(getCallback())) {
            AppLog.log("DrivoPeripheral", "deregisterCallback", "normal callback already present, aborting deregister.");
        } else {
            setCallback(null);
        }
    }

    /**
     * Equality and the hash use only the device address, so separate wrappers of the same device
     * act as one key in sets and maps.
     */
    @Override
    public final boolean equals(Object other) {
        return (other instanceof DrivoPeripheral) && Intrinsics.areEqual(((DrivoPeripheral) other).getAddress(), getAddress());
    }

    @Override
    public final int hashCode() {
        return getAddress().hashCode();
    }
}

/*
 * Acts as the peripheral callback for one beacon registration. It advances a GATT sequence one
 * callback at a time and delivers the outcome once, through the manager's pendingContinuation.
 * Connect, service discovery and the MTU change each queue the next operation. Notification setup
 * on tx installs the authentication handler, and after authentication the command characteristic
 * is read so that its firmware can pick the advertisement handler. Notifications on tx go to one
 * of the two handlers according to manager.authenticated. onAdvertisementEnabled resumes with
 * Unit, while every path that reports failure deregisters this callback, resumes with BLEError and
 * clears the continuation.
 */
package com.norterio.drivosdk;

import android.bluetooth.BluetoothGattCharacteristic;

import com.norterio.drivosdk.bluetooth.DrivoPeripheral;
import com.norterio.drivosdk.data.model.remote.config.SDKConfig;
import com.norterio.drivosdk.data.model.remote.config.SDKConfigBeacon;
import com.norterio.drivosdk.data.model.remote.config.SDKConfigBeaconOnly;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class BeaconRegistrationCallback implements PeripheralCallback
{
    /**
     * All state shared across callbacks lives here: the continuation waiting for the result, the
     * authenticated flag, both data handlers and the SDK config.
     */
    public final BeaconRegistrationManager manager;
    
    public BeaconRegistrationCallback(final BeaconRegistrationManager manager) {
        this.manager = manager;
    }
    
    /**
     * Notify confirmation is accepted only for the tx characteristic; confirmation on any other
     * characteristic ends registration with BLEError.
     */
    @Override
    public final void onNotifySet(final BluetoothGattCharacteristic bluetoothGattCharacteristic, final DrivoPeripheral drivoPeripheral) {
        Intrinsics.checkNotNullParameter(drivoPeripheral, "peripheral");
        if (!bluetoothGattCharacteristic.equals(drivoPeripheral.getTxCharacteristic())) {
            AppLog.log("DrivoBeaconRegistrationManager|callback", "didSetNotify", "Unknown characteristic.");
            drivoPeripheral.deregisterCallback(this);
            drivoPeripheral.disconnect();
            final BeaconRegistrationManager a = this.manager;
            // The null check lets a failure arrive after the result was already delivered, or with
            // no caller waiting, without resuming anything.
            final ResultContinuation v = a.pendingContinuation;
            if (v != null) {
                v.resumeWith(ResultKt.createFailure(DrivoSDKError.BLEError.INSTANCE));
            }
            // Clearing after resuming means a later callback in the same flow finds null, so the
            // continuation is resumed at most once.
            a.pendingContinuation = null;
            return;
        }
        AppLog.log("DrivoBeaconRegistrationManager|callback", "didSetNotify", "Did set notify on general bpp characteristic.");
        // Until authentication succeeds, onCharacteristicChanged routes notifications to this handler.
        this.manager.beaconAuthHandler = new GeneralState(drivoPeripheral);
    }
    
    /**
     * The negotiated MTU in i is only logged; the next step does not depend on its size.
     */
    @Override
    public final void onMtuChanged(final DrivoPeripheral drivoPeripheral, final int i) {
        Intrinsics.checkNotNullParameter(drivoPeripheral, "peripheral");
        AppLog.log("DrivoBeaconRegistrationManager|callback", "didChangeMTU", "Changed mtu to " + i + ".");
        final BluetoothGattCharacteristic txCharacteristic = drivoPeripheral.getTxCharacteristic();
        // Without a tx characteristic the peripheral is treated as a non-beacon: the tracker's
        // beacon is reset and registration fails.
        if (txCharacteristic != null) {
            drivoPeripheral.enqueue(new ReadCharacteristicTask(txCharacteristic, drivoPeripheral));
        }
        else {
            AppLog.log("DrivoPeripheral", "enableGeneralCharacteristicNotifications", "Did not find general characteristic. Not a drivo beacon? Resetting beacon");
            // Only this path resets the tracker's beacon; every other failure leaves it as it is.
            DrivoTracker.INSTANCE.resetBeacon();
            drivoPeripheral.deregisterCallback(this);
            drivoPeripheral.disconnect();
            final BeaconRegistrationManager a = this.manager;
            final ResultContinuation v = a.pendingContinuation;
            if (v != null) {
                v.resumeWith(ResultKt.createFailure(DrivoSDKError.BLEError.INSTANCE));
            }
            a.pendingContinuation = null;
        }
    }
    
    /**
     * Any failed read ends registration; the failing characteristic is not passed in, so it cannot
     * be told apart here.
     */
    @Override
    public final void onReadFailed(final DrivoPeripheral drivoPeripheral) {
        Intrinsics.checkNotNullParameter(drivoPeripheral, "peripheral");
        AppLog.log("DrivoBeaconRegistrationManager|callback", "didFailToRead", "Failed to read firmware.");
        drivoPeripheral.deregisterCallback(this);
        drivoPeripheral.disconnect();
        final BeaconRegistrationManager a = this.manager;
        final ResultContinuation v = a.pendingContinuation;
        if (v != null) {
            v.resumeWith(ResultKt.createFailure(DrivoSDKError.BLEError.INSTANCE));
        }
        a.pendingContinuation = null;
    }
    
    /**
     * The discovered service list is not inspected; characteristics are checked later, in
     * onMtuChanged, onNotifySet, onCharacteristicRead and onCharacteristicChanged.
     */
    @Override
    public final void onServicesDiscovered(final DrivoPeripheral drivoPeripheral, final List list) {
        Intrinsics.checkNotNullParameter(drivoPeripheral, "peripheral");
        AppLog.log("DrivoBeaconRegistrationManager|callback", "didDiscoverServices", "Discovered beacon services.");
        // The next step is queued only after services are known. Failure arrives in
        // onServiceDiscoveryFailed instead.
        drivoPeripheral.enqueue(new GattOperation(drivoPeripheral, 1));
    }
    
    /**
     * A failed MTU change is fatal; registration does not go on without it.
     */
    @Override
    public final void onMtuChangeFailed(final DrivoPeripheral drivoPeripheral) {
        Intrinsics.checkNotNullParameter(drivoPeripheral, "peripheral");
        AppLog.log("DrivoBeaconRegistrationManager|callback", "didFailToChangeMTU", "Failed to change mtu of beacon.");
        drivoPeripheral.deregisterCallback(this);
        drivoPeripheral.disconnect();
        final BeaconRegistrationManager a = this.manager;
        final ResultContinuation v = a.pendingContinuation;
        if (v != null) {
            v.resumeWith(ResultKt.createFailure(DrivoSDKError.BLEError.INSTANCE));
        }
        a.pendingContinuation = null;
    }
    
    /**
     * Successful writes change no state and report nothing; only the parameters are checked for
     * null.
     */
    @Override
    public final void onCharacteristicWritten(final BluetoothGattCharacteristic bluetoothGattCharacteristic, final DrivoPeripheral drivoPeripheral) {
        Intrinsics.checkNotNullParameter(drivoPeripheral, "peripheral");
        Intrinsics.checkNotNullParameter(bluetoothGattCharacteristic, "characteristic");
    }
    
    /**
     * Failure to enable notifications ends registration, since tx notifications carry the data for
     * both the authentication phase and the advertisement phase.
     */
    @Override
    public final void onNotifyFailed(final DrivoPeripheral drivoPeripheral) {
        Intrinsics.checkNotNullParameter(drivoPeripheral, "peripheral");
        AppLog.log("DrivoBeaconRegistrationManager|callback", "didFailToSetNotify", "Failed to set notify on beacon characteristic.");
        drivoPeripheral.deregisterCallback(this);
        drivoPeripheral.disconnect();
        final BeaconRegistrationManager a = this.manager;
        final ResultContinuation v = a.pendingContinuation;
        if (v != null) {
            v.resumeWith(ResultKt.createFailure(DrivoSDKError.BLEError.INSTANCE));
        }
        a.pendingContinuation = null;
    }
    
    /**
     * The ConnectionFailure detail is ignored and mapped to BLEError; unlike most failure paths,
     * no disconnect is issued.
     */
    @Override
    public final void onConnectionFailure(final DrivoPeripheral drivoPeripheral, final ConnectionFailure error) {
        Intrinsics.checkNotNullParameter(drivoPeripheral, "peripheral");
        AppLog.log("DrivoBeaconRegistrationManager|callback", "didFailToConnect", "Failed to connect to beacon.");
        drivoPeripheral.deregisterCallback(this);
        final BeaconRegistrationManager a = this.manager;
        final ResultContinuation v = a.pendingContinuation;
        if (v != null) {
            v.resumeWith(ResultKt.createFailure(DrivoSDKError.BLEError.INSTANCE));
        }
        a.pendingContinuation = null;
    }
    
    @Override
    public final void onConnected(final DrivoPeripheral drivoPeripheral) {
        Intrinsics.checkNotNullParameter(drivoPeripheral, "peripheral");
        AppLog.log("DrivoBeaconRegistrationManager|callback", "didConnect", "Connected to beacon.");
        // Cleared on every connect so that notifications after a reconnect go to the auth handler
        // until onAuthenticated sets this again.
        this.manager.authenticated = false;
        // GattOperation with 0 is queued on connect; the same type with 1 is queued once services
        // are discovered.
        drivoPeripheral.enqueue(new GattOperation(drivoPeripheral, 0));
    }
    
    /**
     * Decodes the value as UTF-8, keeps the text before the first underscore, parses it as
     * firmware and starts the advertisement handler that the firmware selects; an unexpected
     * characteristic or an unparsed firmware fails with BLEError.
     */
    @Override
    public final void onCharacteristicRead(final BluetoothGattCharacteristic bluetoothGattCharacteristic, final DrivoPeripheral drivoPeripheral) {
        Intrinsics.checkNotNullParameter(drivoPeripheral, "peripheral");
        Intrinsics.checkNotNullParameter(bluetoothGattCharacteristic, "characteristic");
        final BeaconRegistrationManager a = this.manager;
        // Only the command characteristic, queued by onAuthenticated, is expected here.
        if (!bluetoothGattCharacteristic.equals(drivoPeripheral.getCommandCharacteristic())) {
            AppLog.log("DrivoBeaconRegistrationManager|callback", "didRead", "Unknown characteristic.");
            drivoPeripheral.deregisterCallback(this);
            drivoPeripheral.disconnect();
            final ResultContinuation v = a.pendingContinuation;
            if (v != null) {
                v.resumeWith(ResultKt.createFailure(DrivoSDKError.BLEError.INSTANCE));
            }
            a.pendingContinuation = null;
            return;
        }
        // checkNotNullExpressionValue throws if the characteristic's value is null, so a missing
        // value never reaches the decoding below.
        final byte[] value = bluetoothGattCharacteristic.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        // Example: a value decoding to "A_B" splits into "A" and "B", so "A" is parsed and
        // everything after the first underscore is dropped.
        final String s = ListUtils.firstOrNull(StringSplitter.split(new String(value, Charsets.UTF_8), new String[] { "_" }));
        String version;
        // With no first piece, the empty string goes to the parser.
        if (s == null) {
            version = "";
        }
        else {
            version = s;
        }
        final FirmwareVersion firmware = FirmwareParser.parse(version);
        AppLog.log("DrivoBeaconRegistrationManager|callback", "didRead", "firmware: " + firmware);
        // A null parse result fails registration with BLEError before any handler is created.
        if (firmware == null) {
            AppLog.log("DrivoBeaconRegistrationManager|callback", "firmwareRead", "No firmware.");
            drivoPeripheral.deregisterCallback(this);
            drivoPeripheral.disconnect();
            final ResultContinuation v2 = a.pendingContinuation;
            if (v2 != null) {
                v2.resumeWith(ResultKt.createFailure(DrivoSDKError.BLEError.INSTANCE));
            }
            a.pendingContinuation = null;
        }
        else {
            // The choice rests on the enum position, so reordering the FirmwareVersion constants
            // changes which handler each firmware gets.
            final int ordinal = firmware.ordinal();
            AdvertisementHandler handler;
            // Ordinals 0 to 2 share EarlyFirmwareAdvertisementHandler and 3 uses
            // LateFirmwareAdvertisementHandler; any other ordinal throws
            // NoWhenBranchMatchedException without resuming the continuation.
            if (ordinal != 0 && ordinal != 1 && ordinal != 2) {
                if (ordinal != 3) {
                    throw new NoWhenBranchMatchedException();
                }
                // config must be set on the manager before a firmware read completes; otherwise
                // UninitializedPropertyAccessException is thrown from this callback.
                final SDKConfig u = a.config;
                if (u == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("config");
                    throw null;
                }
                final SDKConfigBeaconOnly beaconOnly = u.beaconOnly;
                final SDKConfigBeacon beacon = u.beacon;
                // Both branches build the same BeaconSettings from beacon and beaconOnly; only the
                // handler class differs.
                final BeaconSettings options = new BeaconSettings(beacon, beaconOnly);
                handler = new LateFirmwareAdvertisementHandler(drivoPeripheral, options);
            }
            else {
                final SDKConfig u2 = a.config;
                if (u2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("config");
                    throw null;
                }
                final SDKConfigBeaconOnly beaconOnly2 = u2.beaconOnly;
                final SDKConfigBeacon beacon2 = u2.beacon;
                final BeaconSettings options2 = new BeaconSettings(beacon2, beaconOnly2);
                handler = new EarlyFirmwareAdvertisementHandler(drivoPeripheral, options2);
            }
            handler.start();
            // Stored so that authenticated notifications in onCharacteristicChanged reach this handler.
            a.beaconAdvertisementHandler = handler;
        }
    }
    
    /**
     * The only success path: it deregisters, flags the peripheral closed instead of disconnecting,
     * and resumes the continuation with Unit.
     */
    @Override
    public final void onAdvertisementEnabled(final DrivoPeripheral drivoPeripheral) {
        Intrinsics.checkNotNullParameter(drivoPeripheral, "peripheral");
        AppLog.log("DrivoBeaconRegistrationManager|callback", "advertisementEnabled", "Advertisement enabled. Beacon registration successful.");
        drivoPeripheral.deregisterCallback(this);
        drivoPeripheral.closed = true;
        final BeaconRegistrationManager a = this.manager;
        final ResultContinuation v = a.pendingContinuation;
        if (v != null) {
            v.resumeWith(Unit.INSTANCE);
        }
        a.pendingContinuation = null;
    }
    
    /**
     * Ends registration like the other failures but writes no log line.
     */
    @Override
    public final void onWriteFailed(final DrivoPeripheral drivoPeripheral) {
        Intrinsics.checkNotNullParameter(drivoPeripheral, "peripheral");
        drivoPeripheral.deregisterCallback(this);
        drivoPeripheral.disconnect();
        final BeaconRegistrationManager a = this.manager;
        final ResultContinuation v = a.pendingContinuation;
        if (v != null) {
            v.resumeWith(ResultKt.createFailure(DrivoSDKError.BLEError.INSTANCE));
        }
        a.pendingContinuation = null;
    }
    
    /**
     * Any disconnect while registered fails registration; if the result was already delivered,
     * pendingContinuation is null and nothing is resumed.
     */
    @Override
    public final void onDisconnected(final DrivoPeripheral drivoPeripheral) {
        Intrinsics.checkNotNullParameter(drivoPeripheral, "peripheral");
        AppLog.log("DrivoBeaconRegistrationManager|callback", "didDisconnect", "Beacon disconnect during registration.");
        drivoPeripheral.deregisterCallback(this);
        final BeaconRegistrationManager a = this.manager;
        final ResultContinuation v = a.pendingContinuation;
        if (v != null) {
            v.resumeWith(ResultKt.createFailure(DrivoSDKError.BLEError.INSTANCE));
        }
        a.pendingContinuation = null;
    }
    
    /**
     * Accepts notifications only from tx. The manager's authenticated flag decides whether the
     * data goes to the authentication handler or the advertisement handler, and both phases share
     * one status check and one failure path.
     */
    @Override
    public final void onCharacteristicChanged(final BluetoothGattCharacteristic bluetoothGattCharacteristic, final DrivoPeripheral drivoPeripheral) {
        Intrinsics.checkNotNullParameter(drivoPeripheral, "peripheral");
        Intrinsics.checkNotNullParameter(bluetoothGattCharacteristic, "characteristic");
        final BeaconRegistrationManager a = this.manager;
        if (!bluetoothGattCharacteristic.equals(drivoPeripheral.getTxCharacteristic())) {
            AppLog.log("DrivoBeaconRegistrationManager|callback", "didChange", "Unknown characteristic.");
            drivoPeripheral.deregisterCallback(this);
            drivoPeripheral.disconnect();
            final ResultContinuation v = a.pendingContinuation;
            if (v != null) {
                v.resumeWith(ResultKt.createFailure(DrivoSDKError.BLEError.INSTANCE));
            }
            a.pendingContinuation = null;
            return;
        }
        final byte[] value = bluetoothGattCharacteristic.getValue();
        // A null value fails registration; the status check below then reads index 1, so a value
        // is expected to hold at least two bytes.
        if (value == null) {
            AppLog.log("DrivoBeaconRegistrationManager|callback", "didChange", "No data to read.");
            drivoPeripheral.deregisterCallback(this);
            drivoPeripheral.disconnect();
            final ResultContinuation v2 = a.pendingContinuation;
            if (v2 != null) {
                v2.resumeWith(ResultKt.createFailure(DrivoSDKError.BLEError.INSTANCE));
            }
            a.pendingContinuation = null;
            return;
        }
        // byte 1 carries the response status; 0 means success
        if (a.authenticated) {
            final AdvertisementHandler y = a.beaconAdvertisementHandler;
            // Set by onCharacteristicRead before the authenticated phase. If it is missing,
            // UninitializedPropertyAccessException is thrown.
            if (y == null) {
                Intrinsics.throwUninitializedPropertyAccessException("beaconAdvertisementHandler");
                throw null;
            }
            // Example: a value [7, 0, ...] reaches the handler, while [7, 3] skips it and falls
            // through to the failure path below.
            if (value[1] == 0) {
                y.processData(value);
                return;
            }
        }
        else {
            // Set in onNotifySet, which must come before any notification.
            final GeneralState x = a.beaconAuthHandler;
            if (x == null) {
                Intrinsics.throwUninitializedPropertyAccessException("beaconAuthHandler");
                throw null;
            }
            if (value[1] == 0) {
                x.processData(value);
                return;
            }
        }
        // A non-zero status fails registration.
        AppLog.log("DrivoBeaconHandler", "handleBeaconData", "Response status code is not success");
        drivoPeripheral.deregisterCallback(this);
        drivoPeripheral.disconnect();
        final ResultContinuation v = a.pendingContinuation;
        if (v != null) {
            v.resumeWith(ResultKt.createFailure(DrivoSDKError.BLEError.INSTANCE));
        }
        a.pendingContinuation = null;
    }
    
    /**
     * Failed service discovery ends registration before any characteristic is checked.
     */
    @Override
    public final void onServiceDiscoveryFailed(final DrivoPeripheral drivoPeripheral) {
        Intrinsics.checkNotNullParameter(drivoPeripheral, "peripheral");
        AppLog.log("DrivoBeaconRegistrationManager|callback", "didFailToDiscoverServices", "Failed to discover beacon services.");
        drivoPeripheral.deregisterCallback(this);
        drivoPeripheral.disconnect();
        final BeaconRegistrationManager a = this.manager;
        final ResultContinuation v = a.pendingContinuation;
        if (v != null) {
            v.resumeWith(ResultKt.createFailure(DrivoSDKError.BLEError.INSTANCE));
        }
        a.pendingContinuation = null;
    }
    
    /**
     * Setting authenticated switches onCharacteristicChanged over to beaconAdvertisementHandler
     * from here on.
     */
    @Override
    public final void onAuthenticated(final DrivoPeripheral drivoPeripheral) {
        Intrinsics.checkNotNullParameter(drivoPeripheral, "peripheral");
        AppLog.log("DrivoBeaconRegistrationManager|callback", "didAuthenticate", "Authenticated beacon");
        this.manager.authenticated = true;
        final BluetoothGattCharacteristic commandCharacteristic = drivoPeripheral.getCommandCharacteristic();
        // With no command characteristic nothing is queued here, and this callback delivers no
        // result.
        if (commandCharacteristic != null) {
            // Its value arrives in onCharacteristicRead, which chooses the advertisement handler from the
            // firmware.
            drivoPeripheral.enqueueCharacteristic(commandCharacteristic);
        }
    }
}

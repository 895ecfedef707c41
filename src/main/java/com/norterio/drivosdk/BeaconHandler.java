/*
 * Reacts to Bluetooth callbacks for the single beacon held in a shared BeaconSession, and moves
 * connection, authorization, data handling and firmware update forward by enqueuing GATT tasks or
 * starting the session's operation states. Connecting and service discovery each enqueue a
 * GattOperation, and an MTU change queues a task on the general (Tx) characteristic. Setting
 * notify on that characteristic creates the GeneralState that handles Tx data until
 * authentication. Authentication sets the authorized flag, which routes later Tx notifications to
 * authorizedState, and queues a status read; status, command and voltage results then lead to
 * firmware-version parsing and to starting authorizedState. A firmware update runs only while
 * activeState is a FirmwareUpdateState: events on the OAD config and image-identity
 * characteristics exchange block size, image identity and block requests until activation is
 * reported, while loadFirmware reads a newer image file from app storage.
 */
package com.norterio.drivosdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norterio.drivosdk.bluetooth.DrivoPeripheral;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.Reference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.ranges.IntRange;
import kotlin.text.Charsets;

public final class BeaconHandler implements PeripheralCallback {

    /**
     * Shared session holding the tracked peripheral, the authorized flag and the operation states
     * (generalState, authorizedState, activeState) that the callbacks read or replace. Most
     * callbacks compare their peripheral with state.peripheral and return early on a mismatch;
     * onCharacteristicRead instead checks inside each branch.
     */
    public final BeaconSession state;

    public BeaconHandler(BeaconSession drivoBeaconManager) {
        this.state = drivoBeaconManager;
    }

    /**
     * Byte 1 of the value is a status code: only 0 forwards the whole array, status bytes
     * included, to session.processData, and any other value is logged and dropped. A null value or
     * a null session ends at the 'No data to read' log, so a notification that arrives while the
     * matching state is unset is dropped. The value needs at least two bytes.
     */
    public static void handleBeaconData(BluetoothGattCharacteristic characteristic, OperationState session) {
        byte[] value = characteristic.getValue();
        if (value != null) {
            // unit only records that a session was present; it stays null when session is null, so
            // control falls through to the log below.
            Unit unit = null;
            if (session != null) {
                if (value[1] != 0) {
                    AppLog.log("DrivoBeaconHandler", "handleBeaconData", "Response status code is not success");
                } else {
                    session.processData(value);
                }
                unit = Unit.INSTANCE;
            }
            if (unit != null) {
                return;
            }
        }
        AppLog.log("DrivoBeaconManager|beaconCallback", "didChange", "No data to read.");
    }

    /**
     * Reads the stored firmware image when a newer version than the given one is available,
     * otherwise returns null.
     */
    public static final byte[] loadFirmware(BeaconHandler handler, FirmwareVersion version) {
        // Any Throwable raised here, including a checked IOException from the file stream, leaves
        // through sneakyThrow at the end, so callers receive it unwrapped even though no throws
        // clause is declared.
        try {
            String latestVersion = FirmwareInfo.getVersion();
            byte[] result = null;
            // Compares the versions number by number. An equal or lower version returns null.
            if (latestVersion != null && FirmwareInfo.compare(latestVersion, version.toString()) > 0) {
                // The latest version string also serves as the file name inside the app's private
                // 'firmware' directory; for example, a version "2.1.0" is read from
                // firmware/2.1.0.
                String fileName = FirmwareInfo.getVersion();
                byte[] bytes;
                if (fileName != null) {
                    // The context is held through a Reference. If the reference is unset or
                    // cleared, no directory or file can be built and the method returns null. If
                    // the file itself is missing, FileInputStream throws instead, and that
                    // exception leaves through sneakyThrow.
                    Reference contextRef = ConnectionState.contextRef;
                    Context context;
                    if (contextRef != null) {
                        context = (Context) contextRef.get();
                    } else {
                        context = null;
                    }
                    File dir;
                    if (context != null) {
                        // getDir creates the directory when it is absent, and MODE_PRIVATE keeps
                        // it private to this app.
                        dir = context.getDir("firmware", Context.MODE_PRIVATE);
                    } else {
                        dir = null;
                    }
                    File file;
                    if (dir != null) {
                        file = new File(dir, fileName);
                    } else {
                        file = null;
                    }
                    if (file != null) {
                        FileInputStream fileInputStream = new FileInputStream(file);
                        try {
                            long length = file.length();
                            // A byte array is indexed by int, so a length above Integer.MAX_VALUE
                            // is rejected up front with an OutOfMemoryError.
                            if (length > Integer.MAX_VALUE) {
                                StringBuilder sb = new StringBuilder("File ");
                                sb.append(file);
                                sb.append(" is too big (");
                                sb.append(length);
                                sb.append(" bytes) to fit in memory.");
                                throw new OutOfMemoryError(sb.toString());
                            }
                            int size = (int) length;
                            bytes = new byte[size];
                            int remaining = size;
                            int offset = 0;
                            // A read may return fewer bytes than requested, so the loop advances
                            // offset until the expected length is filled or the stream ends with
                            // -1. For example, a length of 1000 read as 600 and then 400 ends with
                            // remaining 0 and offset 1000.
                            while (remaining > 0) {
                                int read = fileInputStream.read(bytes, offset, remaining);
                                if (read < 0) {
                                    break;
                                }
                                remaining -= read;
                                offset += read;
                            }
                            // The file shrank after length() was taken, so only the offset bytes
                            // actually read are kept, for example 700 of an expected 1000.
                            if (remaining > 0) {
                                bytes = Arrays.copyOf(bytes, offset);
                            } else {
                                // The file grew: one more byte is probed, and if it exists, that
                                // byte and the rest of the stream go into a growable buffer. bytes
                                // is then extended to the combined size, with the buffered bytes
                                // placed after the first size bytes. For example, an expected 1000
                                // bytes with 1200 actually present gives a 200-byte buffer and a
                                // 1200-byte result.
                                int extra = fileInputStream.read();
                                if (extra != -1) {
                                    ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(8193);
                                    byteArrayBuffer.write(extra);
                                    StreamUtils.copyTo(fileInputStream, byteArrayBuffer);
                                    int totalSize = byteArrayBuffer.size() + size;
                                    // A negative sum means the int total overflowed past
                                    // Integer.MAX_VALUE.
                                    if (totalSize < 0) {
                                        throw new OutOfMemoryError("File " + file + " is too big to fit in memory.");
                                    }
                                    byte[] buffer = byteArrayBuffer.buffer();
                                    bytes = Arrays.copyOf(bytes, totalSize);
                                    ByteArrayUtils.copyInto(size, 0, byteArrayBuffer.size(), buffer, bytes);
                                }
                            }
                        } catch (Throwable e) {
                            // The stream is closed with the failure attached, and the original
                            // throwable then propagates to the outer catch.
                            try {
                                throw e;
                            } finally {
                                StreamUtils.closeFinally(fileInputStream, e);
                            }
                        }
                        // On the normal path the stream is closed with no pending exception.
                        StreamUtils.closeFinally(fileInputStream, null);
                    } else {
                        bytes = null;
                    }
                } else {
                    bytes = null;
                }
                if (bytes != null) {
                    result = bytes;
                }
            }
            return result;
        } catch (Throwable e) {
            // sneakyThrow never returns; the throw keyword only tells the compiler that this path
            // ends here.
            throw sneakyThrow(e);
        }
    }

    /**
     * Chooses the next step by which characteristic of the session peripheral just had
     * notifications enabled. Tx builds a new GeneralState, Rx starts activeState, the OAD config
     * characteristic gets byte {1} written, and the image-identity (data) characteristic gets the
     * image identity written. The two OAD branches act only while activeState is a
     * FirmwareUpdateState. When session.peripheral is null, every comparison is against null, so
     * each branch is skipped and 'Unknown characteristic' is logged.
     */
    @Override
    public final void onNotifySet(BluetoothGattCharacteristic characteristic, DrivoPeripheral peripheral) {
        OperationState genericNotificationsState;
        BeaconSession session = this.state;
        if (!peripheral.equals(session.peripheral)) {
            return;
        }
        DrivoPeripheral generalPeripheral = session.peripheral;
        if (characteristic.equals(generalPeripheral != null ? generalPeripheral.getTxCharacteristic() : null)) {
            AppLog.log("DrivoBeaconManager|beaconCallback", "didSetNotifyGeneral", "Did set notify on general bpp characteristic.");
            DrivoPeripheral connectedPeripheral = session.peripheral;
            if (connectedPeripheral != null) {
                // Replaces any earlier GeneralState, so each notify-set on Tx starts a fresh
                // state. That state receives Tx notifications until authorized is set.
                session.generalState = new GeneralState(connectedPeripheral);
                return;
            }
            return;
        }
        DrivoPeripheral sensorPeripheral = session.peripheral;
        if (characteristic.equals(sensorPeripheral != null ? sensorPeripheral.getRxCharacteristic() : null)) {
            AppLog.log("DrivoBeaconManager|beaconCallback", "didSetNotifySensor", "Did set notify on sensor bpp characteristic.");
            if (session.peripheral != null && (genericNotificationsState = session.activeState) != null) {
                genericNotificationsState.start();
                return;
            }
            return;
        }
        DrivoPeripheral oadPeripheral = session.peripheral;
        FirmwareUpdateState firmwareUpdateState = null;
        if (characteristic.equals(oadPeripheral != null ? oadPeripheral.getConfigCharacteristic() : null)) {
            AppLog.log("DrivoBeaconManager|beaconCallback", "didSetNotifyOAD", "Did set notify on oad characteristic.");
            OperationState operationState = session.activeState;
            if (operationState instanceof FirmwareUpdateState) {
                firmwareUpdateState = (FirmwareUpdateState) operationState;
            }
            if (firmwareUpdateState != null) {
                firmwareUpdateState.writeCharacteristic(firmwareUpdateState.peripheral.getConfigCharacteristic(), new byte[]{1});
                return;
            }
            return;
        }
        DrivoPeripheral imagePeripheral = session.peripheral;
        if (characteristic.equals(imagePeripheral != null ? imagePeripheral.getDataCharacteristic() : null)) {
            AppLog.log("DrivoBeaconManager|beaconCallback", "didSetNotifyImage", "Did set notify on imageIdentity characteristic.");
            OperationState operationState = session.activeState;
            if (operationState instanceof FirmwareUpdateState) {
                firmwareUpdateState = (FirmwareUpdateState) operationState;
            }
            if (firmwareUpdateState != null) {
                // The ranges are taken in ascending order, and the bytes between them, such as
                // those between offsets 8 and 12, are left out of the identity.
                IntRange indices = RangeFactory.rangeOf(0, 8);
                byte[] image = firmwareUpdateState.image;
                // Image identity is assembled from fixed header ranges of the firmware image.
                byte[] identity = ListUtils.toByteArray(ListUtils.plus(ListUtils.plus(ListUtils.plus(ListUtils.plus(
                        ByteArrayUtils.slice(image, indices),
                        ByteArrayUtils.slice(image, RangeFactory.rangeOf(12, 14))),
                        ByteArrayUtils.slice(image, RangeFactory.rangeOf(16, 20))),
                        ByteArrayUtils.slice(image, RangeFactory.rangeOf(24, 28))),
                        ByteArrayUtils.slice(image, RangeFactory.rangeOf(32, 36))));
                firmwareUpdateState.writeCharacteristic(firmwareUpdateState.peripheral.getDataCharacteristic(), identity);
                return;
            }
            return;
        }
        AppLog.log("DrivoBeaconManager|beaconCallback", "didSetNotify", "Unknown characteristic.");
    }

    /**
     * After the MTU change, a ReadCharacteristicTask is queued on the general (Tx) characteristic.
     * A peripheral without that characteristic is treated as not being a beacon, and the tracker
     * resets the beacon. If the session has no peripheral, nothing happens.
     */
    @Override
    public final void onMtuChanged(DrivoPeripheral drivoPeripheral, int mtu) {
        BeaconSession session = this.state;
        if (!drivoPeripheral.equals(session.peripheral)) {
            return;
        }
        AppLog.log("DrivoBeaconManager|beaconCallback", "didChangeMTU", "Changed mtu to " + mtu + ".");
        DrivoPeripheral peripheral = session.peripheral;
        if (peripheral != null) {
            BluetoothGattCharacteristic generalCharacteristic = peripheral.getTxCharacteristic();
            if (generalCharacteristic != null) {
                peripheral.enqueue(new ReadCharacteristicTask(generalCharacteristic, peripheral));
            } else {
                AppLog.log("DrivoPeripheral", "enableGeneralCharacteristicNotifications",
                        "Did not find general characteristic. Not a drivo beacon? Resetting beacon");
                DrivoTracker.INSTANCE.resetBeacon();
            }
        }
    }

    @Override
    public final void onConnecting(DrivoPeripheral drivoPeripheral) {
    }

    /**
     * Queued after discovery, while onConnected queues the same operation with 0. The task runs
     * through the peripheral's queue rather than here.
     */
    @Override
    public final void onServicesDiscovered(DrivoPeripheral drivoPeripheral, List list) {
        BeaconSession session = this.state;
        if (!drivoPeripheral.equals(session.peripheral)) {
            return;
        }
        AppLog.log("DrivoBeaconManager|beaconCallback", "didDiscoverServices", "Discovered beacon services.");
        DrivoPeripheral peripheral = session.peripheral;
        if (peripheral != null) {
            peripheral.enqueue(new GattOperation(peripheral, 1));
        }
    }

    /**
     * This only logs. The Tx task that onMtuChanged would queue is not queued on this path.
     */
    @Override
    public final void onMtuChangeFailed(DrivoPeripheral drivoPeripheral) {
        if (!drivoPeripheral.equals(this.state.peripheral)) {
            return;
        }
        AppLog.log("DrivoBeaconManager|beaconCallback", "didFailToChangeMTU", "Failed to change mtu of beacon.");
    }

    /**
     * A completed write to the status characteristic queues the command characteristic through
     * enqueueCharacteristic, and the command branch of onCharacteristicRead later parses the
     * firmware version from it. Writes to any other characteristic are ignored here.
     */
    @Override
    public final void onCharacteristicWritten(BluetoothGattCharacteristic characteristic, DrivoPeripheral peripheral) {
        BeaconSession session = this.state;
        if (!peripheral.equals(session.peripheral)) {
            return;
        }
        DrivoPeripheral statusPeripheral = session.peripheral;
        if (characteristic.equals(statusPeripheral != null ? statusPeripheral.getStatusCharacteristic() : null)) {
            DrivoPeripheral connectedPeripheral = session.peripheral;
            if (connectedPeripheral != null) {
                BluetoothGattCharacteristic commandCharacteristic = connectedPeripheral.getCommandCharacteristic();
                if (commandCharacteristic != null) {
                    connectedPeripheral.enqueueCharacteristic(commandCharacteristic);
                }
            }
        }
    }

    /**
     * This only logs, and only for the session peripheral.
     */
    @Override
    public final void onNotifyFailed(DrivoPeripheral peripheral) {
        if (!peripheral.equals(this.state.peripheral)) {
            return;
        }
        AppLog.log("DrivoBeaconManager|beaconCallback", "didFailToSetNotify", "Failed to set notify on beacon characteristic.");
    }

    /**
     * Releases the session and restarts scanning at once with no delay, unlike a disconnect that
     * happens before authorization.
     */
    @Override
    public final void onConnectionFailure(DrivoPeripheral peripheral, ConnectionFailure failure) {
        BeaconSession session = this.state;
        if (!peripheral.equals(session.peripheral)) {
            return;
        }
        AppLog.log("DrivoBeaconManager|beaconCallback", "didFailToConnect", "Failed to connect to beacon. Reason: " + failure);
        session.release();
        session.scan();
    }

    @Override
    public final void onConnected(DrivoPeripheral peripheral) {
        BeaconSession session = this.state;
        if (!peripheral.equals(session.peripheral)) {
            return;
        }
        // authorized is cleared for each new connection. Until onAuthenticated sets it again, Tx
        // notifications go to generalState and a disconnect waits 30 s before rescanning.
        session.authorized = false;
        peripheral.enqueue(new GattOperation(peripheral, 0));
    }

    /**
     * Handles read results for the command, voltage and status characteristics. Because the
     * peripheral check comes inside each branch, the command branch still parses and logs the
     * version when the event comes from a peripheral other than the session's.
     */
    @Override
    public final void onCharacteristicRead(BluetoothGattCharacteristic characteristic, DrivoPeripheral peripheral) {
        BeaconSession session = this.state;
        DrivoPeripheral commandPeripheral = session.peripheral;
        if (characteristic.equals(commandPeripheral != null ? commandPeripheral.getCommandCharacteristic() : null)) {
            byte[] value = characteristic.getValue();
            // The value is decoded as UTF-8 and only the text before the first '_' is parsed; for
            // example, "1.4.2_abc" yields "1.4.2", and text without '_' is parsed whole. A null
            // result from FirmwareParser.parse skips the setup coroutine.
            String versionText = ListUtils.first(StringSplitter.split(new String(value, Charsets.UTF_8), new String[]{"_"}));
            FirmwareVersion parse = FirmwareParser.parse(versionText);
            AppLog.log("DrivoBeaconManager|beaconCallback", "didRead", "firmware: " + parse);
            if (peripheral.equals(session.peripheral) && parse != null) {
                // PeripheralSetupContinuation receives the session, the parsed version, this
                // handler and the peripheral. It is launched as a coroutine on
                // SdkDispatchers.callbackDispatcher rather than running inside this callback.
                CoroutineLauncher.launch(CoroutineScopes.create(SdkDispatchers.callbackDispatcher), null, null, new PeripheralSetupContinuation(this.state, parse, this, peripheral, null), 3);
            }
            return;
        }
        DrivoPeripheral voltagePeripheral = session.peripheral;
        BluetoothGattCharacteristic voltageCharacteristic;
        if (voltagePeripheral != null) {
            // The voltage characteristic is looked up through its GATT service on every call. If
            // there is no gatt, no service or no characteristic, the comparison is against null
            // and this branch is skipped.
            UUID serviceUuid = BeaconUuids.VOLTAGE_SERVICE;
            BluetoothGatt gatt = voltagePeripheral.gatt;
            BluetoothGattService service;
            if (gatt != null) {
                service = gatt.getService(serviceUuid);
            } else {
                service = null;
            }
            if (service != null) {
                voltageCharacteristic = service.getCharacteristic(BeaconUuids.VOLTAGE_CHARACTERISTIC);
            } else {
                voltageCharacteristic = null;
            }
        } else {
            voltageCharacteristic = null;
        }
        if (characteristic.equals(voltageCharacteristic)) {
            byte[] voltageValue = characteristic.getValue();
            // Only the first byte is used. It is stored as a signed Java byte (-128 to 127) in the
            // trip recorder's beaconVoltage when a recorder exists, and authorizedState is started
            // afterwards.
            byte b = voltageValue[0];
            if (peripheral.equals(session.peripheral)) {
                AppLog.log("DrivoBeaconManager|beaconCallback", "voltageRead", "Voltage: " + b);
                DrivoTripRecorder beaconStats = AppGlobals.tripRecorder;
                if (beaconStats != null) {
                    beaconStats.data.beaconVoltage = Integer.valueOf(b);
                }
                OperationState authorizedState = session.authorizedState;
                if (authorizedState != null) {
                    authorizedState.start();
                }
            }
            return;
        }
        DrivoPeripheral statusPeripheral = session.peripheral;
        if (characteristic.equals(statusPeripheral != null ? statusPeripheral.getStatusCharacteristic() : null)) {
            byte[] statusValue = characteristic.getValue();
            if (peripheral.equals(session.peripheral)) {
                // The raw status bytes are passed to SdkTaskRunner, launched on the callback
                // dispatcher.
                CoroutineLauncher.launch(CoroutineScopes.create(SdkDispatchers.callbackDispatcher), null, null, new SdkTaskRunner(2, session, statusValue), 3);
            }
        }
    }

    /**
     * Setup continues by queuing a ReadCharacteristicTask on the Rx (sensor) characteristic.
     * Nothing is queued if the peripheral lacks that characteristic.
     */
    @Override
    public final void onAdvertisementEnabled(DrivoPeripheral peripheral) {
        BeaconSession session = this.state;
        if (!peripheral.equals(session.peripheral)) {
            return;
        }
        AppLog.log("DrivoBeaconManager|beaconCallback", "advertisementEnabled", "Advertisement enabled");
        DrivoPeripheral drivoPeripheral = session.peripheral;
        if (drivoPeripheral != null) {
            BluetoothGattCharacteristic rxCharacteristic = drivoPeripheral.getRxCharacteristic();
            if (rxCharacteristic != null) {
                drivoPeripheral.enqueue(new ReadCharacteristicTask(rxCharacteristic, drivoPeripheral));
            }
        }
    }

    /**
     * This only logs, and only for the session peripheral.
     */
    @Override
    public final void onWriteFailed(DrivoPeripheral peripheral) {
        if (!peripheral.equals(this.state.peripheral)) {
            return;
        }
        AppLog.log("DrivoBeaconManager|beaconCallback", "didFailToWrite", "Failed to write beacon characteristic.");
    }

    /**
     * Resets the connection and releases the session, then rescans at once if the link had been
     * authorized. Otherwise the scan is posted on the main looper 30000 ms later through
     * TimedTask, so a beacon that drops before authentication is retried after 30 s.
     */
    @Override
    public final void onDisconnected(DrivoPeripheral peripheral) {
        BeaconSession session = this.state;
        if (!peripheral.equals(session.peripheral)) {
            return;
        }
        AppLog.log("DrivoBeaconManager|beaconCallback", "didDisconnect", "Disconnected from beacon.");
        session.connection.reset();
        session.release();
        if (session.authorized) {
            session.scan();
        } else {
            AppLog.log("DrivoBeaconManager", "delayedScanForBeacon", "Disconnect without Authorization. Starting scan for beacon " + BeaconSession.getBeaconName() + " in 30s.");
            new Handler(Looper.getMainLooper()).postDelayed(new TimedTask(17, session), 30000L);
        }
    }

    /**
     * Routes notifications by characteristic: Tx goes to authorizedState once authorized and to
     * generalState before that, and Rx goes to activeState. The OAD config and image-identity
     * branches drive the firmware transfer and act only while activeState is a
     * FirmwareUpdateState.
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, DrivoPeripheral peripheral) {
        BeaconSession session = this.state;
        if (!peripheral.equals(session.peripheral)) {
            return;
        }
        DrivoPeripheral generalPeripheral = session.peripheral;
        FirmwareUpdateState firmwareUpdateState = null;
        if (characteristic.equals(generalPeripheral != null ? generalPeripheral.getTxCharacteristic() : null)) {
            if (session.authorized) {
                handleBeaconData(characteristic, session.authorizedState);
                return;
            } else {
                handleBeaconData(characteristic, session.generalState);
                return;
            }
        }
        DrivoPeripheral sensorPeripheral = session.peripheral;
        if (characteristic.equals(sensorPeripheral != null ? sensorPeripheral.getRxCharacteristic() : null)) {
            handleBeaconData(characteristic, session.activeState);
            return;
        }
        DrivoPeripheral oadPeripheral = session.peripheral;
        if (characteristic.equals(oadPeripheral != null ? oadPeripheral.getConfigCharacteristic() : null)) {
            OperationState operationState = session.activeState;
            if (operationState instanceof FirmwareUpdateState) {
                firmwareUpdateState = (FirmwareUpdateState) operationState;
            }
            if (firmwareUpdateState != null) {
                byte[] value = characteristic.getValue();
                // OAD control responses: 1 = block size, 18 = block request / transfer state, 4 = activation.
                byte b = value[0];
                byte[] image = firmwareUpdateState.image;
                DrivoPeripheral drivoPeripheral = firmwareUpdateState.peripheral;
                // Every response code other than 1 is handled inside this block and returns. Code
                // 1 falls through to the block-size handling further down.
                if (b != 1) {
                    if (b == 18) {
                        byte status = value[1];
                        // Status 14 is logged as transfer complete and answered by writing byte
                        // {4} to the config characteristic. A later response with code 4 is
                        // handled as activation.
                        if (status == 14) {
                            AppLog.log("FirmwareUpdateHandler", "didChangeOAD", "Image transfer complete");
                            firmwareUpdateState.writeCharacteristic(drivoPeripheral.getConfigCharacteristic(), new byte[]{4});
                            return;
                        } else if (status == 0) {
                            // Bytes 2 to 6 of the response carry the requested block index. It is
                            // read with ByteReader.readUInt and is also reused unchanged as the
                            // packet prefix.
                            byte[] blockIndexBytes = ListUtils.toByteArray(ByteArrayUtils.slice(value, RangeFactory.rangeOf(2, 6)));
                            int blockSize = firmwareUpdateState.blockSize;
                            int blockIndex = ByteReader.readUInt(blockIndexBytes, 0, 4);
                            // Masking with 0xffffffffL treats the index as unsigned, and
                            // multiplying as a long cannot overflow; for example, index 3 with
                            // blockSize 240 gives blockStart 720. A blockSize not yet set above 0,
                            // or a start beyond the image, is logged and left unanswered.
                            long blockStart = (0xffffffffL & blockIndex) * blockSize;
                            if (blockSize <= 0 || blockStart > image.length) {
                                AppLog.log("FirmwareUpdateHandler", "didChangeOAD", "error on imageUpdate " + ByteReader.toHexString(value));
                                return;
                            }
                            // Progress is logged once every 50 blocks, at indices 0, 50, 100 and
                            // so on.
                            if (Integer.remainderUnsigned(blockIndex, 50) == 0) {
                                AppLog.log("FirmwareUpdateHandler", "didChangeOAD",
                                        "Number of blocks transferred: " + String.valueOf(0xffffffffL & blockIndex));
                            }
                            int start = (int) blockStart;
                            long blockEnd = blockStart + blockSize;
                            // The last block is cut at the end of the image. With a 1000-byte
                            // image and blockSize 240, index 4 starts at 960 and is cut at 1000.
                            int end = blockEnd > image.length ? image.length : (int) blockEnd;
                            Collection block = ByteArrayUtils.slice(image, RangeFactory.rangeOf(start, end));
                            // Block packet: the block index bytes followed by the block's image bytes.
                            int length = blockIndexBytes.length;
                            // A full packet is blockSize + 4 bytes, which matches the size the
                            // beacon reported in its code 1 response.
                            byte[] packet = Arrays.copyOf(blockIndexBytes, block.size() + length);
                            Iterator iterator = block.iterator();
                            while (iterator.hasNext()) {
                                packet[length] = ((Number) iterator.next()).byteValue();
                                length++;
                            }
                            UUID serviceUuid = BeaconUuids.OAD_SERVICE;
                            BluetoothGatt gatt = drivoPeripheral.gatt;
                            BluetoothGattService service;
                            if (gatt != null) {
                                service = gatt.getService(serviceUuid);
                            } else {
                                service = null;
                            }
                            // The block goes to the block characteristic of the OAD service found
                            // through gatt. If there is no gatt or no service, writeCharacteristic
                            // receives null.
                            firmwareUpdateState.writeCharacteristic(service != null ? service.getCharacteristic(BeaconUuids.OAD_BLOCK_CHARACTERISTIC) : null, packet);
                            return;
                        } else {
                            AppLog.log("FirmwareUpdateHandler", "didChangeOAD", "error on imageUpdate " + ByteReader.toHexString(value));
                            return;
                        }
                    } else if (b == 4) {
                        // Code 4 ends the update. Byte 1 equal to 0 is logged as finished and any
                        // other value as an activation error; no further write follows either way.
                        if (value[1] != 0) {
                            AppLog.log("FirmwareUpdateHandler", "didChangeOAD", "error on activation " + ByteReader.toHexString(value));
                            return;
                        }
                        AppLog.log("FirmwareUpdateHandler", "didChangeOAD", "Update finished " + ByteReader.toHexString(value));
                        return;
                    } else {
                        AppLog.log("FirmwareUpdateHandler", "didChangeOAD", "error: " + ByteReader.toHexString(value));
                        return;
                    }
                }
                // Code 1: bytes 1 and 2 carry the block size the beacon accepts, including the 4
                // index bytes of each packet. A value of 4 or less leaves no room for image data
                // and is rejected.
                int reportedBlockSize = ByteReader.readUInt(value, 1, 2);
                if (reportedBlockSize <= 4) {
                    AppLog.log("FirmwareUpdateHandler", "didChangeOAD", "error on blockSize " + ByteReader.toHexString(value));
                    return;
                }
                // Stores the payload size per block for later block requests. For example, a
                // reported 244 gives blockSize 240, and a 100000-byte image logs 416 blocks,
                // because unsigned integer division drops the partial last block.
                int blockSize = firmwareUpdateState.blockSize = reportedBlockSize - 4;
                int blocks = Integer.divideUnsigned(image.length, blockSize);
                AppLog.log("FirmwareUpdateHandler", "didChangeOAD",
                        "blocks: " + String.valueOf(blocks & 0xffffffffL) + ", blockSize: "
                        + String.valueOf(reportedBlockSize & 0xffffffffL));
                BluetoothGattCharacteristic dataCharacteristic = drivoPeripheral.getDataCharacteristic();
                if (dataCharacteristic != null) {
                    // The next step queues a ReadCharacteristicTask on the image-identity (data)
                    // characteristic.
                    drivoPeripheral.enqueue(new ReadCharacteristicTask(dataCharacteristic, drivoPeripheral));
                    return;
                }
                return;
            }
            return;
        }
        DrivoPeripheral imagePeripheral = session.peripheral;
        if (characteristic.equals(imagePeripheral != null ? imagePeripheral.getDataCharacteristic() : null)) {
            OperationState operationState = session.activeState;
            if (operationState instanceof FirmwareUpdateState) {
                firmwareUpdateState = (FirmwareUpdateState) operationState;
            }
            if (firmwareUpdateState != null) {
                byte[] identityValue = characteristic.getValue();
                // Image-identity response: a first byte of 0 accepts the identity, and byte {3} is
                // then written to the config characteristic. Any other first byte stops the update
                // with a log entry.
                if (identityValue[0] != 0) {
                    AppLog.log("FirmwareUpdateHandler", "didChangeImageIdentity", "error on verifyImage " + ByteReader.toHexString(identityValue));
                    return;
                }
                firmwareUpdateState.writeCharacteristic(firmwareUpdateState.peripheral.getConfigCharacteristic(), new byte[]{3});
                return;
            }
            return;
        }
        AppLog.log("DrivoBeaconManager|beaconCallback", "didChange", "Unknown characteristic");
    }

    /**
     * This only logs, and only for the session peripheral.
     */
    @Override
    public final void onServiceDiscoveryFailed(DrivoPeripheral peripheral) {
        if (!peripheral.equals(this.state.peripheral)) {
            return;
        }
        AppLog.log("DrivoBeaconManager|beaconCallback", "didFailToDiscoverServices", "Failed to discover beacon services.");
    }

    /**
     * Marks the connection authenticated and publishes TRUE on authFlow. It starts the recorder
     * through SdkTaskRunner when an app context is still reachable, and only logs when it is not.
     */
    @Override
    public final void onAuthenticated(DrivoPeripheral peripheral) {
        BeaconSession session = this.state;
        if (!peripheral.equals(session.peripheral)) {
            return;
        }
        AppLog.log("DrivoBeaconManager|beaconCallback", "didAuthenticate", "Authenticated beacon");
        ConnectionState connectionState = session.connection.state;
        connectionState.authenticated = true;
        Boolean bool = Boolean.TRUE;
        ObservableValue authFlow = connectionState.authFlow;
        authFlow.update(null, bool);
        Reference contextRef = ConnectionState.contextRef;
        Context appContext;
        if (contextRef != null) {
            appContext = (Context) contextRef.get();
        } else {
            appContext = null;
        }
        if (appContext != null) {
            AppLog.log("DrivoController", "bluetoothConnected", "Starting recorder.");
            CoroutineLauncher.launch(CoroutineScopes.create(SdkDispatchers.callbackDispatcher), null, null, new SdkTaskRunner(5, appContext, null), 3);
        } else {
            AppLog.log("DrivoController", "bluetoothConnected", "No context. Cannot start recorder.");
        }
        // Setting authorized switches Tx notifications to authorizedState and makes a later
        // disconnect rescan at once. The status read queued next is handled by the status branch
        // of onCharacteristicRead.
        this.state.authorized = true;
        DrivoPeripheral connectedPeripheral = this.state.peripheral;
        if (connectedPeripheral != null) {
            BluetoothGattCharacteristic statusCharacteristic = connectedPeripheral.getStatusCharacteristic();
            if (statusCharacteristic != null) {
                connectedPeripheral.enqueue(new ReadCharacteristicTask(connectedPeripheral, statusCharacteristic));
            }
        }
    }

    // Rethrows checked I/O exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred at the call site as an unchecked type, so the compiler accepts rethrowing
        // any Throwable. The cast is erased and performs no runtime check, and the method never
        // returns normally.
        throw (T) thrown;
    }
}

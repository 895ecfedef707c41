/*
 * Handles notifications from a beacon peripheral as a key handshake followed by sensor streaming.
 * processData dispatches on the first byte of each packet and replies through sendCommand, so the
 * exchange advances one reply at a time. start asks for streaming with zero flags, and a
 * mismatching sensor reply leads into the key exchange. Once the key id matches, the trip header
 * is written and recording starts. From then on, header packets are timestamped and appended to
 * the trip recorder's beacon stream.
 */
package com.norterio.drivosdk;

import com.norterio.drivosdk.bluetooth.DrivoPeripheral;

import java.util.Arrays;

public final class KeyedBeaconDataHandler extends OperationState {
    public boolean recording;
    /**
     * Stays true from a streaming re-request until a sensor reply with matching flags arrives.
     * This makes a run of high-counter header packets trigger only one resend.
     */
    public boolean resetPending;
    public final BeaconConfig config;
    public final byte headerByte;
    public final byte sensorCmd;
    public final byte pingCmd;
    public final byte errorCmd;
    public final byte stopCmd;
    public final byte startCmd;
    public final byte keyCmd;
    public final byte resetCmd;
    /**
     * Sensor bits taken from config: the first sensor adds 1 and the second adds 4, giving 0, 1, 4
     * or 5. The value is sent with sensorCmd and expected back in data[2].
     */
    public byte flags;

    public KeyedBeaconDataHandler(DrivoPeripheral drivoPeripheral, BeaconConfig config) {
        super(drivoPeripheral);
        this.config = config;
        this.headerByte = (byte) 65;
        this.sensorCmd = (byte) 193;
        this.pingCmd = (byte) 3;
        this.errorCmd = (byte) 195;
        this.stopCmd = (byte) 4;
        this.startCmd = (byte) 196;
        this.keyCmd = (byte) 6;
        this.resetCmd = (byte) 198;
        AppLog.log("DrivoBeaconDataHandler006011", "init", "Initialize data handler");
        if (config.firstSensorEnabled) {
            this.flags++;
        }
        if (config.secondSensorEnabled) {
            this.flags = (byte) (this.flags + 4);
        }
    }

    @Override // com.norterio.drivosdk.OperationState
    public void processData(byte[] data) {
        try {
            byte command = data[0];
            byte flags = this.flags;
            if (command == this.headerByte) {
                // Bytes 3 and 4 form an unsigned little-endian 16-bit value. For example,
                // data[3]=0x70 and data[4]=0xEA give 60016, which is above 60000, so streaming is
                // requested again unless a reset is already pending.
                if (Integer.compareUnsigned(((data[4] & 255) << 8) | (data[3] & 255), 60000) > 0 && !this.resetPending) {
                    this.resetPending = true;
                    AppLog.log("DrivoBeaconDataHandler", "resetSensorStreaming", "Sensor notification reset");
                    sendCommand(new byte[]{this.sensorCmd, flags});
                }
                if (this.recording) {
                    // The record is the timestamp bytes from longToBytes followed by the packet
                    // minus its first three bytes. It is written only if a trip recorder exists
                    // with the beacon feature on; otherwise the packet is logged and dropped.
                    byte[] payload = ListUtils.toByteArray(ByteArrayUtils.drop(3, data));
                    byte[] record = ByteArrayUtils.plus(ByteReader.longToBytes(System.currentTimeMillis()), payload);
                    DrivoTripRecorder beaconStats = AppGlobals.tripRecorder;
                    if (beaconStats != null) {
                        if (beaconStats.settings.features.beaconEnabled) {
                            beaconStats.beaconWriter.write(record);
                        } else {
                            AppLog.log("DrivoTripRecorder", "writeBeaconData", "Beacon feature disabled. Not writing data.");
                        }
                    } else {
                        AppLog.log("DrivoTripRecorder", "writeBeaconData", "Cannot write data. tripRecorder not initialized/does not exist");
                    }
                }
            } else if (command == this.stopCmd) {
                byte[] received = ListUtils.toByteArray(ByteArrayUtils.drop(2, data));
                byte[] key = this.config.key;
                // The reply after its two leading bytes must equal the key repeated twice. A match
                // sends a ping; otherwise startCmd, key, key is sent, and its reply also leads to
                // a ping.
                if (Arrays.equals(received, ByteArrayUtils.plus(key, key))) {
                    sendCommand(new byte[]{this.pingCmd});
                } else {
                    byte[] configKey = this.config.key;
                    sendCommand(ByteArrayUtils.plus(ByteArrayUtils.plus(new byte[]{this.startCmd}, configKey), configKey));
                }
            } else if (command == this.pingCmd) {
                // A zero in data[2] moves on to keyCmd. Any other value sends errorCmd with 0, and
                // that reply also leads to keyCmd.
                if (data[2] == 0) {
                    sendCommand(new byte[]{this.keyCmd});
                } else {
                    sendCommand(new byte[]{this.errorCmd, 0});
                }
            } else if (command == this.keyCmd) {
                byte keyId = this.config.keyId;
                // On a matching key id, the header is written as key id, key, then timestamp.
                // Recording then starts and streaming is requested with the real flags. A mismatch
                // sends resetCmd with the configured id, and its reply takes the same header path.
                if (data[2] == keyId) {
                    TripRecorderStore.writeHeader(new byte[]{keyId});
                    TripRecorderStore.writeHeader(this.config.key);
                    TripRecorderStore.writeHeader(ByteReader.longToBytes(System.currentTimeMillis()));
                    this.recording = true;
                    sendCommand(new byte[]{this.sensorCmd, flags});
                } else {
                    sendCommand(new byte[]{this.resetCmd, keyId});
                }
            } else if (command == this.startCmd) {
                sendCommand(new byte[]{this.pingCmd});
            } else if (command == this.errorCmd) {
                sendCommand(new byte[]{this.keyCmd});
            } else if (command == this.resetCmd) {
                TripRecorderStore.writeHeader(new byte[]{this.config.keyId});
                TripRecorderStore.writeHeader(this.config.key);
                TripRecorderStore.writeHeader(ByteReader.longToBytes(System.currentTimeMillis()));
                this.recording = true;
                sendCommand(new byte[]{this.sensorCmd, flags});
            } else if (command == this.sensorCmd) {
                // The device echoes its flags in data[2]. A match means streaming is on and clears
                // resetPending. A mismatch, such as the zero sent by start when flags is 5, sends
                // stopCmd to begin the key check.
                if (data[2] == flags) {
                    AppLog.log("DrivoBeaconDataHandler", "processData", "Sensor notification started");
                    if (this.resetPending) {
                        this.resetPending = false;
                    }
                } else {
                    AppLog.log("DrivoBeaconDataHandler", "processData", "Sensor notification stopped");
                    sendCommand(new byte[]{this.stopCmd});
                }
            } else {
                AppLog.log("DrivoBeaconDataHandler", "processData|Unknown:", ByteReader.toHexString(data));
            }
        } catch (Throwable throwable) {
            // Any Throwable is rethrown unchanged, including index errors from packets too short
            // for the fixed offsets.
            throw sneakyThrow(throwable);
        }
    }

    @Override // com.norterio.drivosdk.OperationState
    public void start() {
        AppLog.log("DrivoBeaconDataHandler006011", "start", "");
        sendCommand(new byte[]{this.sensorCmd, 0});
    }

    // Rethrows checked exceptions (e.g. from the stream write) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

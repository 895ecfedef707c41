/*
 * Drives a beacon sensor through a setup handshake over OperationState's command channel and
 * records its replies into the global trip recorder. sendInitialCommand sets the sensitivity, and
 * each reply in processData triggers the next step: sensitivity, then frequency, then start
 * notification. After notification starts, a timestamp is written, and later packets with command
 * 65 are stored with the current time in front. Every write is skipped with a log line when there
 * is no trip recorder or its beacon feature is disabled.
 */
package com.norterio.drivosdk;

import com.norterio.drivosdk.bluetooth.DrivoPeripheral;

public final class BeaconDataHandler extends OperationState {

    /**
     * Supplies the sensitivity byte for the first command and the frequency bytes for the second.
     */
    public final SensorConfig sensorConfig;

    public BeaconDataHandler(DrivoPeripheral beacon, SensorConfig sensorConfig) {
        super(beacon);

        KotlinChecks.checkNotNullParameter(beacon, "beacon");

        this.sensorConfig = sensorConfig;

        AppLog.log("DrivoBeaconDataHandler006005", "init", "Initialize data handler");
    }

    @Override
    public final void sendInitialCommand() {
        // Starts the handshake; the sensor's reply arrives in processData under the
        // SET_SENSITIVITY command byte.
        sendCommand(new byte[]{BeaconCommands.SET_SENSITIVITY, sensorConfig.sensitivity});
    }

    @Override
    public final void processData(byte[] data) {
        // An empty array makes data[0] throw, and the catch below passes that exception through
        // unchanged.
        try {
            byte command = data[0];
            if (command == BeaconCommands.SET_SENSITIVITY) {
                AppLog.log("DrivoBeaconDataHandler", "processData", "Did set sensor sensitivity");
                AppLog.log("DrivoBeaconDataHandler", "processData|sensorRange", ByteReader.toHexString(data));
                // Keeps everything after the first two bytes; for example, a 5-byte reply stores
                // its last 3 bytes.
                byte[] payload = ListUtils.toByteArray(ByteArrayUtils.drop(2, data));
                DrivoTripRecorder recorder = AppGlobals.tripRecorder;
                if (recorder != null) {
                    if (recorder.settings.features.beaconEnabled) {
                        recorder.beaconWriter.write(payload);
                    } else {
                        AppLog.log("DrivoTripRecorder", "writeBeaconData", "Beacon feature disabled. Not writing data.");
                    }
                } else {
                    AppLog.log("DrivoTripRecorder", "writeBeaconData", "Cannot write data. tripRecorder not initialized/does not exist");
                }

                byte[] frequency = sensorConfig.frequency;
                // The frame is SET_FREQUENCY, the frequency bytes twice, then four zero bytes;
                // with a 2-byte frequency that totals 1 + 2 + 2 + 4 = 9 bytes.
                sendCommand(ByteArrayUtils.plus(ByteArrayUtils.plus(ByteArrayUtils.plus(new byte[]{BeaconCommands.SET_FREQUENCY}, frequency), frequency), ByteReader.hexToBytes("00000000")));
            } else if (command == BeaconCommands.SET_FREQUENCY) {
                AppLog.log("DrivoBeaconDataHandler", "processData", "Did set sensor frequency");
                AppLog.log("DrivoBeaconDataHandler", "processData|sensorFrequency", ByteReader.toHexString(data));
                // Skips two bytes and keeps at most the next six; a shorter reply stores whatever
                // follows.
                byte[] payload = ListUtils.toByteArray(ListUtils.take(6, ByteArrayUtils.drop(2, data)));
                DrivoTripRecorder recorder = AppGlobals.tripRecorder;
                if (recorder != null) {
                    if (recorder.settings.features.beaconEnabled) {
                        recorder.beaconWriter.write(payload);
                    } else {
                        AppLog.log("DrivoTripRecorder", "writeBeaconData", "Beacon feature disabled. Not writing data.");
                    }
                } else {
                    AppLog.log("DrivoTripRecorder", "writeBeaconData", "Cannot write data. tripRecorder not initialized/does not exist");
                }

                // Third step; its reply comes back as NOTIFICATION_STARTED.
                sendCommand(BeaconCommands.START_NOTIFICATION);
            } else if (command == BeaconCommands.NOTIFICATION_STARTED) {
                AppLog.log("DrivoBeaconDataHandler", "processData", "Sensor notification started");
                // Marks the start of the data stream with the current wall-clock time in
                // milliseconds.
                byte[] timestamp = ByteReader.longToBytes(System.currentTimeMillis());
                DrivoTripRecorder recorder = AppGlobals.tripRecorder;
                if (recorder != null) {
                    if (recorder.settings.features.beaconEnabled) {
                        recorder.beaconWriter.write(timestamp);
                    } else {
                        AppLog.log("DrivoTripRecorder", "writeBeaconData", "Beacon feature disabled. Not writing data.");
                    }
                } else {
                    AppLog.log("DrivoTripRecorder", "writeBeaconData", "Cannot write data. tripRecorder not initialized/does not exist");
                }
            } else if (command == 65) {
                // Data packets drop their first three bytes, and the rest is stored after the
                // receive-time bytes, so each record is time followed by payload.
                byte[] payload = ListUtils.toByteArray(ByteArrayUtils.drop(3, data));
                byte[] record = ByteArrayUtils.plus(ByteReader.longToBytes(System.currentTimeMillis()), payload);
                DrivoTripRecorder recorder = AppGlobals.tripRecorder;
                if (recorder != null) {
                    if (recorder.settings.features.beaconEnabled) {
                        recorder.beaconWriter.write(record);
                    } else {
                        AppLog.log("DrivoTripRecorder", "writeBeaconData", "Beacon feature disabled. Not writing data.");
                    }
                } else {
                    AppLog.log("DrivoTripRecorder", "writeBeaconData", "Cannot write data. tripRecorder not initialized/does not exist");
                }
            } else {
                // Unrecognised commands are only logged as hex, and no further command is sent.
                AppLog.log("DrivoBeaconDataHandler", "processData|Unknown:", ByteReader.toHexString(data));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions from the recorder without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, this cast is not checked at runtime and the original throwable
        // propagates as-is.
        throw (T) thrown;
    }
}

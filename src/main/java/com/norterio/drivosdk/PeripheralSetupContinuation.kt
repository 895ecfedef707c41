package com.norterio.drivosdk

import com.norterio.drivosdk.bluetooth.DrivoPeripheral
import com.norterio.drivosdk.data.model.local.config.Config
import com.norterio.drivosdk.BeaconSettings as BeaconConfigPair
import com.norterio.drivosdk.EarlyFirmwareAdvertisementHandler as V2ResetHandler
import com.norterio.drivosdk.FirmwareUpdateState as KeyedDataHandler
import com.norterio.drivosdk.LateFirmwareAdvertisementHandler as V32ResetHandler

internal suspend fun setupPeripheral(
    self: BeaconSession,
    firmwareVersion: FirmwareVersion?,
    beaconHandler: BeaconHandler,
    peripheral: DrivoPeripheral,
) {
    // A missing store, config source, config or sdkConfig ends setup silently, leaving dataHandler
    // and resetHandler as they were.
    val configStore = self.configStore ?: return
    val configFlow = configStore.configSource ?: return
    val config: Config? = configFlow.awaitValue()

    if (config == null) return
    val drivoConfig = config.sdkConfig ?: return

    val masterId = drivoConfig.beaconOnly
    // BeaconConfigPair takes minor first, then masterId, in every branch below.
    val minor = drivoConfig.beacon

    // A null or unlisted firmwareVersion throws NoWhenBranchMatchedException after the config
    // reads, and no handler is set.
    when (firmwareVersion) {
        FirmwareVersion.FIRMWARE_V2_1 -> {
            val firmware =
                BeaconHandler.loadFirmware(
                    beaconHandler,
                    firmwareVersion,
                )

            // A loaded firmware takes precedence: KeyedDataHandler is used whenever loadFirmware
            // returns non-null. The reset handler does not depend on it.
            self.dataHandler =
                if (firmware != null) {
                    KeyedDataHandler(
                        peripheral,
                        firmware,
                    )
                } else {
                    V21DataHandler(
                        peripheral,
                        BeaconConfigPair(
                            minor,
                            masterId,
                        ),
                    )
                }

            self.resetHandler =
                V2ResetHandler(
                    peripheral,
                    BeaconConfigPair(
                        minor,
                        masterId,
                    ),
                )
        }

        // 2.8 and 2.9 share handlers and differ from 2.1 only in the data fallback.
        FirmwareVersion.FIRMWARE_V2_8, FirmwareVersion.FIRMWARE_V2_9 -> {
            val firmware =
                BeaconHandler.loadFirmware(
                    beaconHandler,
                    firmwareVersion,
                )

            self.dataHandler =
                if (firmware != null) {
                    KeyedDataHandler(
                        peripheral,
                        firmware,
                    )
                } else {
                    V28DataHandler(
                        peripheral,
                        BeaconConfigPair(
                            minor,
                            masterId,
                        ),
                    )
                }

            self.resetHandler =
                V2ResetHandler(
                    peripheral,
                    BeaconConfigPair(
                        minor,
                        masterId,
                    ),
                )
        }

        // 3.2 loads no firmware and always uses the version-specific handlers.
        FirmwareVersion.FIRMWARE_V3_2 -> {
            self.dataHandler =
                V32DataHandler(peripheral, BeaconConfigPair(minor, masterId))

            self.resetHandler =
                V32ResetHandler(peripheral, BeaconConfigPair(minor, masterId))
        }

        else -> throw NoWhenBranchMatchedException()
    }

    // Reads from self.peripheral, not the peripheral argument. A missing gatt, service or
    // characteristic skips the read without error.
    val currentPeripheral = self.peripheral ?: return
    val swVersionCharacteristic =
        currentPeripheral
            .gatt
            ?.getService(GattUuids.serviceUuid)
            ?.getCharacteristic(GattUuids.swVersionUuid)
            ?: return
    currentPeripheral.enqueue(ReadCharacteristicTask(currentPeripheral, swVersionCharacteristic))
}

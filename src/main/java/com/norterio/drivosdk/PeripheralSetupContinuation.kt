/*
 * Configures a beacon session for a peripheral once its firmware version is known. The
 * continuation class only forwards its captured session, version, handler and peripheral to
 * setupPeripheral. That function waits for the session's SDK config. It then chooses by firmware
 * version what to write to the session's activeState (a firmware update or a version-specific data
 * handler) and authorizedState (an early or late advertisement handler). Only after both are set
 * does it queue a read of the voltage characteristic on the session's current peripheral.
 */
package com.norterio.drivosdk

import com.norterio.drivosdk.bluetooth.DrivoPeripheral
import com.norterio.drivosdk.data.model.local.config.Config
import kotlinx.coroutines.CoroutineScope

/** Sets up the beacon's handlers once its firmware version is read; see setupPeripheral. */
class PeripheralSetupContinuation(
    private val session: BeaconSession,
    private val firmwareVersion: FirmwareVersion?,
    private val beaconHandler: BeaconHandler,
    private val peripheral: DrivoPeripheral,
    continuation: Any?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs setup with the values captured at construction; the scope is not passed on.
     */
    override suspend fun invoke(scope: CoroutineScope) = setupPeripheral(session, firmwareVersion, beaconHandler, peripheral)
}

internal suspend fun setupPeripheral(
    self: BeaconSession,
    firmwareVersion: FirmwareVersion?,
    beaconHandler: BeaconHandler,
    peripheral: DrivoPeripheral,
) {
    // A missing store, config source, config or sdkConfig ends setup silently, leaving activeState
    // and authorizedState as they were.
    val configStore = self.configStore ?: return
    val configFlow = configStore.configSource ?: return
    // Suspends here, so no handler is assigned until a config value arrives.
    val config: Config? = configFlow.awaitValue()

    if (config == null) return
    val drivoConfig = config.sdkConfig ?: return

    val beaconOnly = drivoConfig.beaconOnly
    // BeaconSettings takes beacon first, then beaconOnly, in every branch below.
    val beacon = drivoConfig.beacon

    // A null version or any value not listed throws NoWhenBranchMatchedException after the config
    // was read, with neither state changed.
    when (firmwareVersion) {
        FirmwareVersion.FIRMWARE_V2_1 -> {
            // The handler is asked for firmware matching this exact version; a non-null result
            // means an update is applied instead of normal data handling.
            val firmware =
                BeaconHandler.loadFirmware(
                    beaconHandler,
                    firmwareVersion,
                )

            // A loaded firmware takes precedence: FirmwareUpdateState is used whenever loadFirmware
            // returns non-null. The advertisement handler does not depend on it.
            self.activeState =
                if (firmware != null) {
                    FirmwareUpdateState(
                        peripheral,
                        firmware,
                    )
                } else {
                    V21DataHandler(
                        peripheral,
                        BeaconSettings(
                            beacon,
                            beaconOnly,
                        ),
                    )
                }

            // Assigned whether or not an update was chosen above.
            self.authorizedState =
                EarlyFirmwareAdvertisementHandler(
                    peripheral,
                    BeaconSettings(
                        beacon,
                        beaconOnly,
                    ),
                )
        }

        // Same flow as V2_1; only the data handler differs.
        FirmwareVersion.FIRMWARE_V2_8, FirmwareVersion.FIRMWARE_V2_9 -> {
            val firmware =
                BeaconHandler.loadFirmware(
                    beaconHandler,
                    firmwareVersion,
                )

            self.activeState =
                if (firmware != null) {
                    FirmwareUpdateState(
                        peripheral,
                        firmware,
                    )
                } else {
                    V28DataHandler(
                        peripheral,
                        BeaconSettings(
                            beacon,
                            beaconOnly,
                        ),
                    )
                }

            self.authorizedState =
                EarlyFirmwareAdvertisementHandler(
                    peripheral,
                    BeaconSettings(
                        beacon,
                        beaconOnly,
                    ),
                )
        }

        // V3_2 never calls loadFirmware, so this version never gets a FirmwareUpdateState.
        FirmwareVersion.FIRMWARE_V3_2 -> {
            self.activeState =
                V32DataHandler(peripheral, BeaconSettings(beacon, beaconOnly))

            self.authorizedState =
                LateFirmwareAdvertisementHandler(peripheral, BeaconSettings(beacon, beaconOnly))
        }

        else -> throw NoWhenBranchMatchedException()
    }

    // Uses the session's current peripheral, not the parameter; if it is null, the handlers stay
    // assigned but no voltage read is queued.
    val currentPeripheral = self.peripheral ?: return
    // A missing GATT connection, service or characteristic skips the read without error.
    val voltageCharacteristic =
        currentPeripheral
            .gatt
            ?.getService(BeaconUuids.VOLTAGE_SERVICE)
            ?.getCharacteristic(BeaconUuids.VOLTAGE_CHARACTERISTIC)
            ?: return
    currentPeripheral.enqueue(ReadCharacteristicTask(currentPeripheral, voltageCharacteristic))
}

package com.norterio.drivosdk

import android.bluetooth.BluetoothGattCharacteristic
import com.norterio.drivosdk.bluetooth.DrivoPeripheral
import com.norterio.drivosdk.data.model.remote.config.AdvertisingMode
import com.norterio.drivosdk.data.model.remote.config.SDKConfigBeacon
import com.norterio.drivosdk.data.model.remote.config.SDKConfigBeaconOnly
import java.security.SecureRandom

/**
 * One exchange with the beacon: its commands and its handling of the beacon's answers, which
 * start with the command byte, then a status byte (0 for success).
 */
abstract class OperationState(@JvmField val peripheral: DrivoPeripheral) {
    open fun start() = sendInitialCommand()

    open fun sendInitialCommand() {}

    abstract fun processData(data: ByteArray)

    /** Where the commands go and the answers come from: the sensor characteristic, unless overridden. */
    protected open fun commandCharacteristic(): BluetoothGattCharacteristic? = peripheral.rxCharacteristic

    fun sendCommand(command: ByteArray) = writeCharacteristic(commandCharacteristic(), command)

    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic?, value: ByteArray) {
        if (characteristic == null) {
            AppLog.log("OperationState", "writeCharacteristic", "No characteristic to write.")
            return
        }
        peripheral.writeCharacteristic(characteristic, value)
    }
}

/** Authenticates the link as soon as notifications on the general characteristic are on. */
class GeneralState(peripheral: DrivoPeripheral) : OperationState(peripheral) {
    init {
        start()
    }

    override fun commandCharacteristic(): BluetoothGattCharacteristic? = peripheral.txCharacteristic

    override fun sendInitialCommand() = sendCommand(byteArrayOf(AUTHENTICATE))

    override fun processData(data: ByteArray) {
        if (data[0] == AUTHENTICATE) peripheral.callback?.onAuthenticated(peripheral)
    }

    companion object {
        const val AUTHENTICATE: Byte = 0x01
    }
}

/** The beacon's advertising settings from the SDK config's beacon and beacon-only sections. */
class BeaconSettings(@JvmField val beacon: SDKConfigBeacon, @JvmField val beaconOnly: SDKConfigBeaconOnly)

/**
 * Writes the advertising settings over the general characteristic, one command after the other;
 * once the last is acknowledged the callback hears that advertising is enabled.
 */
abstract class AdvertisementHandler(peripheral: DrivoPeripheral, settings: BeaconSettings) : OperationState(peripheral) {
    private val commands: List<ByteArray> = commands(settings)
    private var next = 0

    protected abstract fun commands(settings: BeaconSettings): List<ByteArray>

    override fun commandCharacteristic(): BluetoothGattCharacteristic? = peripheral.txCharacteristic

    override fun sendInitialCommand() {
        next = 0
        sendCommand(commands[next++])
    }

    override fun processData(data: ByteArray) {
        if (next < commands.size) sendCommand(commands[next++]) else peripheral.callback?.onAdvertisementEnabled(peripheral)
    }

    protected fun advertising(beacon: SDKConfigBeacon) = byteArrayOf(
        SET_ADVERTISING,
        beacon.txPower.ordinal.toByte(),
        (beacon.advertisingInterval and 0xff).toByte(),
        (beacon.advertisingInterval shr 8).toByte(),
        if (beacon.iBeacon) 1 else 0,
    )

    companion object {
        const val SET_ADVERTISING: Byte = 0x10
        const val SET_INTERRUPT: Byte = 0x11
    }
}

/** Firmware up to 2.9 takes the advertising settings alone. */
class EarlyFirmwareAdvertisementHandler(peripheral: DrivoPeripheral, settings: BeaconSettings) :
    AdvertisementHandler(peripheral, settings) {
    override fun commands(settings: BeaconSettings) = listOf(advertising(settings.beacon))
}

/** Firmware 3.2 also takes the advertising mode and the interrupt thresholds, and crash detection. */
class LateFirmwareAdvertisementHandler(peripheral: DrivoPeripheral, settings: BeaconSettings) :
    AdvertisementHandler(peripheral, settings) {
    override fun commands(settings: BeaconSettings) = with(settings.beacon) {
        listOf(
            advertising(this),
            byteArrayOf(
                SET_INTERRUPT,
                if (advertisingMode == AdvertisingMode.Interrupt) 1 else 0,
                (advertisingDuration and 0xff).toByte(),
                (advertisingDuration shr 8).toByte(),
                interruptActive.toByte(),
                interruptInactive.toByte(),
                if (settings.beaconOnly.crashDetection) 1 else 0,
            ),
        )
    }
}

/** A newer firmware image for the beacon; BeaconHandler runs the update through the OAD characteristics. */
class FirmwareUpdateState(peripheral: DrivoPeripheral, @JvmField val image: ByteArray) : OperationState(peripheral) {
    @JvmField
    var blockSize = 0

    /** Notifications on the OAD control characteristic come first; their setting starts the update. */
    override fun start() {
        peripheral.configCharacteristic?.let { peripheral.enqueue(ReadCharacteristicTask(it, peripheral)) }
    }

    override fun processData(data: ByteArray) {
        AppLog.log("FirmwareUpdateHandler", "processData", "Sensor data during update: ${ByteReader.toHexString(data)}")
    }
}

/** The sensor range and frequency that BeaconDataHandler writes to the beacon. */
class SensorConfig(@JvmField val sensitivity: Byte, @JvmField val frequency: ByteArray)

/** The sensors to stream and the key that KeyedBeaconDataHandler gives the beacon's data. */
class BeaconConfig(
    @JvmField val firstSensorEnabled: Boolean,
    @JvmField val secondSensorEnabled: Boolean,
    @JvmField val key: ByteArray,
    @JvmField val keyId: Byte,
)

/** Firmware 2.1 streams through the sensor command chain. */
fun V21DataHandler(peripheral: DrivoPeripheral, settings: BeaconSettings) = BeaconDataHandler(
    peripheral,
    SensorConfig(
        settings.beacon.sensorRange.ordinal.toByte(),
        byteArrayOf((settings.beacon.sensorFrequency and 0xff).toByte(), (settings.beacon.sensorFrequency shr 8).toByte()),
    ),
)

/** Firmware 2.8 and later stream under a key of their own. */
fun V28DataHandler(peripheral: DrivoPeripheral, settings: BeaconSettings) = KeyedBeaconDataHandler(
    peripheral,
    BeaconConfig(settings.beacon.enabled, settings.beaconOnly.enabled, ByteArray(4).also { SecureRandom().nextBytes(it) }, 1),
)

fun V32DataHandler(peripheral: DrivoPeripheral, settings: BeaconSettings) = V28DataHandler(peripheral, settings)

/** The beacon firmware versions that the SDK can set up; the text is what the beacon reports. */
enum class FirmwareVersion(private val text: String) {
    FIRMWARE_V2_1("2.1"),
    FIRMWARE_V2_8("2.8"),
    FIRMWARE_V2_9("2.9"),
    FIRMWARE_V3_2("3.2"),
    ;

    override fun toString() = text
}

object FirmwareParser {
    @JvmStatic
    fun parse(text: String): FirmwareVersion? = FirmwareVersion.values().firstOrNull { it.toString() == text }
}

/** A delayed step of the beacon session; kind 17 scans for the beacon again. */
class TimedTask(private val kind: Int, private val session: BeaconSession) : Runnable {
    override fun run() {
        if (kind == 17) session.scan()
    }
}

package com.norterio.drivosdk

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationServices
import com.norterio.drivosdk.bluetooth.DrivoPeripheral
import com.norterio.drivosdk.data.model.local.trip.DrivoTrip
import com.norterio.drivosdk.data.model.local.trip.GPSCoordinate
import com.norterio.drivosdk.data.model.remote.config.SDKConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

/** The current trip's recorder, while the beacon's link is authorized. */
object AppGlobals {
    @JvmField
    var tripRecorder: DrivoTripRecorder? = null
}

object TripRecorderStore {
    /** Writes a header record to the current trip's beacon file. */
    @JvmStatic
    fun writeHeader(bytes: ByteArray) {
        AppGlobals.tripRecorder?.beaconWriter?.write(bytes)
    }
}

/**
 * Records one trip: the phone's location fixes become the trip's GPS points, the beacon's data
 * goes to the trip's beacon file and the phone's accelerometer to its measurement file. stop()
 * saves the trip and queues its upload.
 */
class DrivoTripRecorder(context: Context, config: SDKConfig) {
    @JvmField
    val data = DrivoTrip().apply {
        startTime = System.currentTimeMillis()
        endTime = startTime
    }

    @JvmField
    val settings = Settings(config)

    @JvmField
    val beaconWriter = FileOutputStream(File(DrivoPersistenceManager.getBeaconDir(), data.uploadId), true)

    private val phoneWriter = FileOutputStream(File(DrivoPersistenceManager.getMeasurementDir(), data.uploadId), true)

    val locationClient: FusedLocationProviderClient = locationClientFactory(context)

    val locationListener = LocationListener(::addLocation)

    private var lastLocation: Location? = null

    private val sensorManager = context.getSystemService(SensorManager::class.java)

    private val phoneListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val record = ByteBuffer.allocate(8 + 4 * event.values.size).putLong(System.currentTimeMillis())
            event.values.forEach { record.putFloat(it) }
            phoneWriter.write(record.array())
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    init {
        if (config.trip.enabled) CoroutineScope(Dispatchers.Main).launch(block = SdkTaskRunner(3, context, this))
        if (config.smartphone.enabled && config.smartphone.sensorFrequency > 0) {
            sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
                sensorManager.registerListener(phoneListener, it, 1_000_000 / config.smartphone.sensorFrequency)
            }
        }
    }

    @Synchronized
    private fun addLocation(location: Location) {
        lastLocation?.let { data.distance += it.distanceTo(location) }
        lastLocation = location
        data.maxSpeed = maxOf(data.maxSpeed, location.speed)
        data.endTime = location.time
        synchronized(data) {
            @Suppress("UNCHECKED_CAST")
            (data.gpsCoordinates as MutableList<Any>).add(GPSCoordinate(GpsLocation(location)))
        }
    }

    /** Ends the trip: saves it and queues its upload. */
    fun stop() {
        locationClient.removeLocationUpdates(locationListener)
        sensorManager?.unregisterListener(phoneListener)
        beaconWriter.close()
        phoneWriter.close()
        data.endTime = maxOf(data.endTime, System.currentTimeMillis())
        DrivoPersistenceManager.saveTrip(data, true)
    }

    class Settings(config: SDKConfig) {
        @JvmField
        val features = Features(config.beacon.enabled)
    }

    class Features(@JvmField val beaconEnabled: Boolean)

    companion object {
        /** Makes the location client; Play services' fused client unless the host app gives another. */
        var locationClientFactory: (Context) -> FusedLocationProviderClient = LocationServices::getFusedLocationProviderClient
    }
}

/** Unit when the phone's location is on, null when it is off. */
fun isLocationServicesAvailable(): Unit? {
    val manager = ConnectionState.contextRef?.get()?.getSystemService(LocationManager::class.java) ?: return null
    return if (manager.isLocationEnabled) Unit else null
}

/** The characteristic that takes the beacon's transmit power level. */
fun DrivoPeripheral.txPowerWriteCharacteristic() = statusCharacteristic

/** The characteristic whose notifications follow a transmit power that is already right. */
fun DrivoPeripheral.txPowerNotifyCharacteristic() = statusCharacteristic

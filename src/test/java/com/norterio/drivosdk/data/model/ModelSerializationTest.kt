/*
 * Checks that the SDK's server and stored models map to and from JSON. The server config payload
 * decodes into typed fields, the presigned-upload DTOs use snake_case wire names, and a recorded
 * trip and a stored config survive an encode-decode round trip. Each test goes through the decode
 * and encode helpers, using a model's generated serializer and the default Json instance. The trip
 * test first points SdkPreferences at a SharedPreferences file, because a new trip reads the
 * paired device from it.
 */
package com.norterio.drivosdk.data.model

import android.content.Context
import android.location.Location
import org.robolectric.RuntimeEnvironment
import com.norterio.drivosdk.GpsLocation
import com.norterio.drivosdk.SdkPreferences
import com.norterio.drivosdk.data.model.local.config.Config
import com.norterio.drivosdk.data.model.local.trip.DrivoTrip
import com.norterio.drivosdk.data.model.local.trip.GPSCoordinate
import com.norterio.drivosdk.data.model.remote.config.AdvertisingMode
import com.norterio.drivosdk.data.model.remote.config.DataUpload
import com.norterio.drivosdk.data.model.remote.config.SDKConfig
import com.norterio.drivosdk.data.model.remote.config.SensorRange
import com.norterio.drivosdk.data.model.remote.config.TxPower
import com.norterio.drivosdk.data.model.remote.presigned.FileType
import com.norterio.drivosdk.data.model.remote.presigned.PresignedRefreshRequestDto
import com.norterio.drivosdk.data.model.remote.presigned.PresignedRequestDto
import com.norterio.drivosdk.data.model.remote.presigned.PresignedResponseDto
import com.norterio.drivosdk.data.model.remote.presigned.PresignedUrlDto
import com.norterio.drivosdk.data.model.remote.presigned.PresignedUrlTripDto
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelSerializationTest {

    /**
     * Casts the star-projected generated serializer to the type the caller expects, so tests can
     * pass $serializer.INSTANCE directly. The cast is unchecked, so a wrong expected type only
     * fails where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> decode(serializer: KSerializer<*>, text: String): T = Json.decodeFromString(serializer as KSerializer<T>, text)

    @Suppress("UNCHECKED_CAST")
    private fun <T> encode(serializer: KSerializer<*>, value: T): String = Json.encodeToString(serializer as KSerializer<T>, value)

    @Test
    fun sdkConfigFromServerDecodes() {
        // Wire names differ from property names here; for example, interrupt_active_threshold
        // decodes into interruptActive. A null firmware_url stays null.
        val config: SDKConfig = decode(SDKConfig.`$serializer`.INSTANCE, SDK_CONFIG)
        with(config.beacon) {
            assertEquals(true, enabled)
            assertEquals(DataUpload.WIFI_ONLY, dataUpload)
            assertEquals(SensorRange.RANGE_8G, sensorRange)
            assertEquals(TxPower.HIGH, txPower)
            assertEquals(AdvertisingMode.Interrupt, advertisingMode)
            assertEquals(25, sensorFrequency)
            assertEquals(1000, advertisingInterval)
            assertEquals(30, advertisingDuration)
            assertEquals(4, interruptActive)
            assertEquals(2, interruptInactive)
            assertNull(firmwareUrl)
            assertEquals("drivo_1_2.bin", latestFirmware)
        }
        assertEquals(DataUpload.CELLULAR, config.beaconOnly.dataUpload)
        assertEquals(true, config.beaconOnly.crashDetection)
        assertEquals(50, config.smartphone.sensorFrequency)
        assertEquals(DataUpload.APP_SETTING, config.trip.dataUpload)
        assertEquals(300, config.trip.localConcatenationDuration)
        assertEquals(500, config.trip.minimumTripDistance)

        // Swapping latest_firmware for a second firmware_url key leaves latest_firmware absent,
        // and decoding fails with a message naming it, so that field is required. A sensor_range
        // value the enum does not accept also fails rather than falling back to a default.
        val missing = assertThrows(SerializationException::class.java) {
            decode<SDKConfig>(SDKConfig.`$serializer`.INSTANCE, SDK_CONFIG.replace("\"latest_firmware\": \"drivo_1_2.bin\"", "\"firmware_url\": null"))
        }
        assertTrue(missing.message!!.contains("latest_firmware"))
        assertThrows(SerializationException::class.java) {
            decode<SDKConfig>(SDKConfig.`$serializer`.INSTANCE, SDK_CONFIG.replace("RANGE_8G", "RANGE_16G"))
        }
    }

    @Test
    fun presignedDtosUseTheirWireNames() {
        // Only amount reaches the wire; the first constructor value is left out of the JSON.
        assertEquals("""{"amount":3}""", encode(PresignedRequestDto.`$serializer`.INSTANCE, PresignedRequestDto(1, 3)))
        val refresh = PresignedRefreshRequestDto("trip-1", "secret-1", FileType.BEACON_ONLY)
        val refreshJson = encode(PresignedRefreshRequestDto.`$serializer`.INSTANCE, refresh)
        assertEquals("""{"trip_id":"trip-1","secret":"secret-1","type":"BEACON_ONLY"}""", refreshJson)
        assertEquals(refresh, decode(PresignedRefreshRequestDto.`$serializer`.INSTANCE, refreshJson))

        // Re-encoding the decoded response reproduces the input string exactly, which pins both
        // the wire names and their field order.
        val response = """{"trips":[{"trip_id":"t1","secret":"s1","urls":[{"expires_at":600,"type":"GPS","url":"http://localhost/u1"}]}]}"""
        val decoded: PresignedResponseDto = decode(PresignedResponseDto.`$serializer`.INSTANCE, response)
        val trip = decoded.trips.single() as PresignedUrlTripDto
        assertEquals("t1", trip.tripId)
        assertEquals("s1", trip.secret)
        val url = trip.urls.single() as PresignedUrlDto
        assertEquals(600, url.expiresAt)
        assertEquals(FileType.GPS, url.type)
        assertEquals("http://localhost/u1", url.url)
        assertEquals(response, encode(PresignedResponseDto.`$serializer`.INSTANCE, decoded))
    }

    @Test
    fun recordedTripAndStoredConfigRoundTrip() {
        // This must run before DrivoTrip() is built, because the new trip takes its beaconId from
        // the stored bluetoothDevice, with the colons removed.
        SdkPreferences.preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("sdk", Context.MODE_PRIVATE)
        SdkPreferences.preferences.edit().putString("bluetoothDevice", "AA:BB:CC:DD:EE:FF").commit()
        val trip = DrivoTrip()
        assertEquals("AABBCCDDEEFF", trip.beaconId)
        trip.startTime = 1000L
        trip.endTime = 5000L
        trip.distance = 42.5f
        trip.maxSpeed = 13.0f
        trip.beaconVoltage = 2900
        val fix = Location("gps").apply { time = 2000L; latitude = 47.37; longitude = 8.54; speed = 12.5f }
        // The list is exposed read-only, so the test casts it in order to add a point.
        @Suppress("UNCHECKED_CAST")
        (trip.gpsCoordinates as MutableList<Any>).add(GPSCoordinate(GpsLocation(fix)))

        // Every listed field, including the GPS points, must come back equal after an encode and a
        // decode.
        val back: DrivoTrip = decode(DrivoTrip.`$serializer`.INSTANCE, encode(DrivoTrip.`$serializer`.INSTANCE, trip))
        assertEquals(
            listOf(trip.startTime, trip.endTime, trip.uploadId, trip.distance, trip.beaconId, trip.maxSpeed, trip.gpsCoordinates, trip.beaconVoltage),
            listOf(back.startTime, back.endTime, back.uploadId, back.distance, back.beaconId, back.maxSpeed, back.gpsCoordinates, back.beaconVoltage),
        )
        // The decoded point equals one built from explicit values, so a point made from a location
        // keeps the fix's time, position and speed through the round trip.
        assertEquals(GPSCoordinate(15, 2000L, 47.37, 8.54, 12.5f), back.gpsCoordinates.single())

        // Config wraps a decoded SDKConfig, and both a filled config and Config(null) must
        // round-trip unchanged.
        val stored = Config(decode<SDKConfig>(SDKConfig.`$serializer`.INSTANCE, SDK_CONFIG))
        assertEquals(stored, decode(Config.`$serializer`.INSTANCE, encode(Config.`$serializer`.INSTANCE, stored)))
        assertEquals(Config(null), decode(Config.`$serializer`.INSTANCE, encode(Config.`$serializer`.INSTANCE, Config(null))))
    }

    private companion object {
        /**
         * A server-shaped payload shared by the tests. sdkConfigFromServerDecodes builds failing
         * variants by text replacement, so the exact substrings "latest_firmware": "drivo_1_2.bin"
         * and RANGE_8G must stay as written.
         */
        const val SDK_CONFIG = """{
            "beacon": {"enabled": true, "data_upload": "WIFI_ONLY", "ibeacon": false, "sensor_frequency": 25,
                "sensor_range": "RANGE_8G", "tx_power": "HIGH", "advertising_mode": "Interrupt", "advertising_interval": 1000,
                "interrupt_advertising_duration": 30, "interrupt_active_threshold": 4, "interrupt_inactive_threshold": 2,
                "firmware_url": null, "latest_firmware": "drivo_1_2.bin"},
            "beacon_only": {"enabled": true, "data_upload": "CELLULAR", "crash_detection": true},
            "smartphone": {"enabled": false, "data_upload": "WIFI_ONLY", "sensor_frequency": 50},
            "trip": {"enabled": true, "data_upload": "APP_SETTING", "local_concatenation_duration": 300, "minimum_trip_distance": 500}
        }"""
    }
}

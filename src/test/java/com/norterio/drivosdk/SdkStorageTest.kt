/*
 * Drives the SDK's persistence layer against the test host's server. It covers config sync
 * scheduling a firmware download, a saved trip producing four work items that upload its files,
 * and the upload and URL-refresh workers run directly. It also covers the presigned-URL worker's
 * success, failure and retry outcomes, a raw upload and download, and the boot receiver's log
 * line. Each test gets its application from TestHost.configure in setUp and checks the headers and
 * bytes that the server recorded.
 */
package com.norterio.drivosdk

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.norterio.drivosdk.data.model.local.config.Config
import com.norterio.drivosdk.data.model.local.trip.DrivoTrip
import com.norterio.drivosdk.data.work.data.TripDataUploadWorker
import com.norterio.drivosdk.data.work.presigned.GetPresignedUrlsWorker
import com.norterio.drivosdk.receiver.DrivoBootReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SdkStorageTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = TestHost.configure()
    }

    /**
     * The private directory into which firmware downloads are written, one file per version.
     */
    private fun firmwareDir() = app.getDir("firmware", Context.MODE_PRIVATE)

    @Test
    fun syncSdkConfigDownloadsANewFirmwareIntoTheFirmwareDirectory() {
        val image = ByteArray(1000) { it.toByte() }
        TestHost.server.setFirmware("3.3", image)
        val config = runBlocking { DrivoPersistenceManager.syncSdkConfig() }
        assertEquals("3.3", config.beacon.latestFirmware)
        // The config request carries the stored token in the X-Token header.
        assertEquals(TestHost.TOKEN, TestHost.server.lastHeaders("sdkconfig")["X-Token"])

        // Running the unique firmware work yields a single item, which writes the image to a file
        // named by the version.
        val download = TestHost.runWork(app, "com.norterio.drivosdk.firmwareSynchronisation").single()
        assertEquals(WorkInfo.State.SUCCEEDED, download.state)
        assertArrayEquals(image, File(firmwareDir(), "3.3").readBytes())

        // A version containing ".." leaves nothing in the directory above, and the unique work
        // still lists only the first download's id.
        TestHost.server.setFirmware("../outside", image)
        runBlocking { DrivoPersistenceManager.syncSdkConfig() }
        assertFalse(File(firmwareDir().parentFile, "outside").exists())
        val infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("com.norterio.drivosdk.firmwareSynchronisation").get()
        assertEquals(listOf(download.id), infos.map { it.id })
    }

    @Test
    fun savedTripIsUploadedWithItsBeaconAndPhoneFiles() {
        // A Config built from a fresh sync is stored before the trip is saved.
        runBlocking { app.configDataStore.updateData { Config(DrivoPersistenceManager.syncSdkConfig()) } }
        val trip = DrivoTrip().apply { startTime = 1000L; endTime = 2000L }
        // Beacon and phone data are files named by the trip's uploadId in their own directories.
        File(DrivoPersistenceManager.getBeaconDir(), trip.uploadId).writeBytes(byteArrayOf(1, 2, 3))
        File(DrivoPersistenceManager.getMeasurementDir(), trip.uploadId).writeBytes(byteArrayOf(4, 5))

        DrivoPersistenceManager.saveTrip(trip, true)

        val tripFile = File(DrivoPersistenceManager.getTripDir(), trip.uploadId)
        assertTrue(tripFile.readText().contains("\"startTime\":1000"))
        // Waits until four work items exist under the uploadId, runs them, and expects all four to
        // succeed.
        val work = TestHost.waitFor { TestHost.runWork(app, trip.uploadId).takeIf { it.size == 4 } }
        assertTrue(work.all { it.state == WorkInfo.State.SUCCEEDED })
        // The trip id comes from whichever item outputs trip_id; the server files each upload
        // under that id and its type: GPS for the trip JSON, BEACON and SMARTPHONE.
        val tripId = work.first { it.outputData.getString("trip_id") != null }.outputData.getString("trip_id")!!
        assertArrayEquals(tripFile.readBytes(), TestHost.server.upload(tripId, "GPS"))
        assertArrayEquals(byteArrayOf(1, 2, 3), TestHost.server.upload(tripId, "BEACON"))
        assertArrayEquals(byteArrayOf(4, 5), TestHost.server.upload(tripId, "SMARTPHONE"))
    }

    @Test
    fun uploadWorkerWithoutItsUrlOrFileFails() {
        val url = runBlocking { DrivoPersistenceManager.requestPresignedUrl() }.urls.first()
        // Encodes a real presigned URL with its generated serializer, so the second case fails
        // only for the missing file.
        val urlJson = JsonFactory.create(kotlinx.serialization.json.Json.Default).encodeToString(
            com.norterio.drivosdk.data.model.remote.presigned.PresignedUrlDto.`$serializer`.INSTANCE, url,
        )
        fun run(vararg input: Pair<String, String>) = runBlocking {
            TestListenableWorkerBuilder<TripDataUploadWorker>(app).setInputData(workDataOf(*input)).build().doWork()
        }
        // The worker fails when the URL is missing, when the file is missing, or when the URL is
        // not JSON.
        assertEquals(Result.failure(), run("trip_file" to "/nowhere"))
        assertEquals(Result.failure(), run("trip_url" to urlJson))
        assertEquals(Result.failure(), run("trip_url" to "not json", "trip_file" to "/nowhere"))
    }

    @Test
    fun refreshedUrlComesWithItsTripId() {
        val trip = runBlocking { DrivoPersistenceManager.requestPresignedUrl() }
        fun refresh(type: String) = runBlocking {
            // Given a trip id, secret and file type, the worker requests a fresh URL for that
            // type.
            TestListenableWorkerBuilder<SuspendingWorker>(app)
                .setInputData(workDataOf("trip_id" to trip.tripId, "presigned_secret" to trip.secret, "file_type" to type))
                .build().doWork()
        }
        val result = refresh("BEACON") as Result.Success
        assertEquals(trip.tripId, result.outputData.getString("trip_id"))
        // The output carries trip_id and the beacon URL only; an unknown type, VIDEO, makes the
        // worker fail.
        assertTrue(result.outputData.getString("beacon_url")!!.contains("upload/${trip.tripId}/BEACON"))
        assertEquals(null, result.outputData.getString("trip_url"))
        assertEquals(Result.failure(), refresh("VIDEO"))
    }

    @Test
    fun presignedUrlsWorkerStopsOnAnInvalidTokenAndRetriesOtherwise() {
        fun run() = runBlocking { TestListenableWorkerBuilder<GetPresignedUrlsWorker>(app).build().doWork() }
        // With a valid token the worker succeeds, with "expired" it fails, and after a server 500
        // it asks for a retry.
        assertTrue(run() is Result.Success)
        DrivoTracker.setToken("expired")
        assertEquals(Result.failure(), run())
        DrivoTracker.setToken(TestHost.TOKEN)
        TestHost.server.failNext(500)
        assertEquals(Result.retry(), run())
    }

    @Test
    fun uploadAndDownloadMoveTheBytes() {
        val url = runBlocking { DrivoPersistenceManager.requestPresignedUrl() }
        val source = File(app.filesDir, "source").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        // The server files the uploaded bytes under the trip id and the type's name.
        runBlocking { DrivoPersistenceManager.uploadFile(url.urls.first().url, source.path) }
        assertArrayEquals(byteArrayOf(7, 8, 9), TestHost.server.upload(url.tripId, url.urls.first().type.name))

        TestHost.server.setFirmware("2.9", byteArrayOf(5, 6))
        val target = File(app.filesDir, "target")
        runBlocking { DrivoPersistenceManager.downloadToFile(TestHost.url + "firmware/2.9", target.path) }
        assertArrayEquals(byteArrayOf(5, 6), target.readBytes())
    }

    @Test
    fun bootReceiverLogsTheIntentAction() {
        // The manifest must register DrivoBootReceiver for BOOT_COMPLETED, and it must be the only
        // receiver.
        val receivers = shadowOf(app).getReceiversForIntent(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNotNull(receivers.singleOrNull { it is DrivoBootReceiver })
        receivers.single().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val log = runBlocking { DrivoTracker.getLogs() }
        // Log lines take the form "class|method: message".
        assertTrue(log.contains("DrivoBootReceiver|onReceive: Received intent android.intent.action.BOOT_COMPLETED"))
    }
}

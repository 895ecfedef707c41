/*
 * Stores trips as JSON files in private app directories and calls the presigned service for upload
 * URLs, uploads, downloads and SDK config. Helpers read the context through
 * ConnectionState.contextRef, so the directory getters return null when no context is held.
 * Service calls send the token and device name stored in SdkPreferences. Config sync also enqueues
 * a firmware download when the named file is not already stored.
 */
package com.norterio.drivosdk

import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.norterio.drivosdk.data.model.local.trip.DrivoTrip
import com.norterio.drivosdk.data.model.remote.config.SDKConfig
import com.norterio.drivosdk.data.model.remote.presigned.FileType
import com.norterio.drivosdk.data.model.remote.presigned.PresignedRefreshRequestDto
import com.norterio.drivosdk.data.model.remote.presigned.PresignedRequestDto
import com.norterio.drivosdk.data.work.firmware.FirmwareDownloadWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object DrivoPersistenceManager {

    private val sdkApi = lazy(ValueFactory(3))
    private val presignedApi = lazy(ValueFactory(4))

    /**
     * The lazy value is built once on first access and cast on each read.
     */
    private val presignedService
        get() = presignedApi.value as PresignedApiService

    suspend fun refreshPresignedUrl(
        measurementId: String,
        measurement: String,
        type: FileType
    ) =
        presignedService.refreshPresignedUrls(
            PresignedRefreshRequestDto(
                measurementId,
                measurement,
                type
            ), getToken(), getBtDevice()
        )

    private fun getToken(): String? = SdkPreferences.preferences.getString("drivoToken", null)

    /**
     * Strips every colon from the stored device string, so "AA:BB:CC" becomes "AABBCC"; the result
     * is null when nothing is stored.
     */
    private fun getBtDevice() =
        SdkPreferences.preferences.getString("bluetoothDevice", null)?.filter { it.toString() != ":" }

    fun saveTrip(trip: DrivoTrip, saveForUpload: Boolean) {
        try {
            // The file is named after uploadId, so saving the same trip again overwrites its
            // earlier JSON.
            File(getTripDir(), trip.uploadId).writeText(
                synchronized(trip) {
                    JsonFactory.create(Json.Default).encodeToString(
                        DrivoTrip.`$serializer`.INSTANCE, trip
                    )
                }
            )
            if (saveForUpload) {
                val uploadId = trip.uploadId
                // Without a context, the trip stays on disk and no upload task starts.
                val context = ConnectionState.contextRef?.get()
                if (context != null) {
                    // The task runs on a fresh IO scope that is not tied to any lifecycle.
                    CoroutineScope(Dispatchers.IO).launch(block = SdkTaskRunner(0, context, uploadId))
                }
            }
        } catch (e: Exception) {
            // Failures from writing or launching are only logged, so the caller cannot tell that
            // the save failed.
            AppLog.log("DrivoPersistenceManager", "saveTrip", "Exception on trip save: ${e.message}")
        }
    }

    fun getBeaconDir() = ConnectionState.contextRef?.get()?.getDir("beacon", Context.MODE_PRIVATE)

    fun getTripDir() = ConnectionState.contextRef?.get()?.getDir("trip", Context.MODE_PRIVATE)

    fun getMeasurementDir() = ConnectionState.contextRef?.get()?.getDir("measurement", Context.MODE_PRIVATE)

    suspend fun requestPresignedUrl() =
        presignedService.presignedUrls(PresignedRequestDto(), getToken(), getBtDevice()).trips.first()

    suspend fun uploadFile(uploadUrl: String, path: String) {
        presignedService.putData(uploadUrl, File(path).asRequestBody())
    }

    @Throws(IOException::class)
    suspend fun downloadToFile(
        url: String,
        path: String,
    ) {
        // Both streams are closed even when copying fails; a null body throws before anything is
        // written.
        presignedService.fetchUrl(url).body()!!.byteStream().use { input ->
            FileOutputStream(File(path)).use {
                input.copyTo(it)
            }
        }
    }

    suspend fun syncSdkConfig(): SDKConfig {
        val config = presignedService.getSdkConfig(
            getToken(),
            getBtDevice(),
            FirmwareInfo.version
        )

        //firmware download
        val beaconFirmware = config.beacon
        // With no firmware URL there is nothing to download.
        val firmwareUrl = beaconFirmware.firmwareUrl ?: return config
        val firmwareFile = beaconFirmware.latestFirmware
        val context = ConnectionState.contextRef?.get() ?: return config
        // Searches the whole firmware directory tree for a file with that name, and any match
        // skips the download.
        val hasFirmware = ConnectionState.contextRef?.get()?.getDir("firmware", Context.MODE_PRIVATE)
            ?.let { it.walkTopDown().any { file -> file.name == firmwareFile } } == true
        if (hasFirmware) return config
        val context1 = ConnectionState.contextRef?.get()
        // Names that resolve outside the firmware directory, such as "../x", are rejected, and the
        // config is returned without a download.
        val firmwareFile1 = context1?.getDir("firmware", Context.MODE_PRIVATE)?.let { dir ->
            File(dir, firmwareFile).takeIf { isWithinDir(dir, it) }
        } ?: return config
        // the builder takes the value first, then the key
        val inputData = DataBuilder(25).apply {
            put(
                firmwareUrl,
                "firmware_url"
            ); put(firmwareFile1.path, "firmware_file")
        }.build()
        val request = OneTimeWorkRequest.Builder(
            FirmwareDownloadWorker::class.java
        ).also {
            it.setConstraints(WorkConstraints(
                2,
                14
            ))
            it.setInputData(inputData)
        }.build()
        // The fixed unique name makes repeated syncs refer to the same work chain.
        WorkChain(
            WorkManager.getInstance(context),
            "com.norterio.drivosdk.firmwareSynchronisation",
            1,
            listOf(request),
            null
        ).enqueue()

        // The config comes back at once, and the download runs later in WorkManager.
        return config
    }

    private fun isWithinDir(dir: File, file: File): Boolean {
        val basePath = dir.canonicalPath
        val targetPath = file.canonicalPath
        // The trailing separator stops a sibling such as ".../firmware2" from matching
        // ".../firmware", and it also excludes the directory itself.
        return targetPath.startsWith(basePath + File.separator)
    }
}

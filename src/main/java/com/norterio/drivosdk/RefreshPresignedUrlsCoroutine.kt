/*
 * Refreshes presigned upload URLs for a user and device and packs the result into WorkManager
 * output data. The file type string becomes a FileType enum, the persistence manager returns a
 * trip id with its URL records, and the first record of each known type is serialized to JSON
 * under its own key. Any exception becomes a logged failure result.
 */
package com.norterio.drivosdk

import androidx.work.ListenableWorker.Result
import androidx.work.workDataOf
import com.norterio.drivosdk.data.model.remote.presigned.FileType
import com.norterio.drivosdk.data.model.remote.presigned.PresignedUrlDto
import kotlinx.serialization.json.Json

class RefreshPresignedUrlsCoroutine(
    private val userId: String,
    private val deviceId: String,
    private val fileType: String,
) {
    suspend fun refreshUrls(): Result {
        return try {
            // FileType.valueOf throws IllegalArgumentException for an unknown name, and the catch
            // below turns that into Result.failure().
            val allId = DrivoPersistenceManager.refreshPresignedUrl(
                userId,
                deviceId,
                FileType.valueOf(fileType)
            );

            // Work output: the trip id plus the first presigned URL of each file type, serialized as JSON
            val allPresignedUrlData = arrayOf("trip_id" to allId.tripId,
                "trip_url" to allId.urls.firstOrNull { record:PresignedUrlDto -> record.type == FileType.GPS }
                    ?.let {
                        // encodeDefaults writes properties still at their default values into the
                        // JSON too. When no record of a type exists, firstOrNull gives null and
                        // the key maps to null.
                        val json = Json { encodeDefaults = true };
                        json.encodeToString(PresignedUrlDto.`$serializer`.INSTANCE, it)
                    },
                "beacon_url" to allId.urls.firstOrNull { record:PresignedUrlDto -> record.type == FileType.BEACON }
                    ?.let {
                        val json = Json { encodeDefaults = true };
                        json.encodeToString(PresignedUrlDto.`$serializer`.INSTANCE, it)
                    },
                "smartphone_url" to allId.urls.firstOrNull { record:PresignedUrlDto -> record.type == FileType.SMARTPHONE }
                    ?.let {
                        val json = Json { encodeDefaults = true };
                        json.encodeToString(PresignedUrlDto.`$serializer`.INSTANCE, it)
                    },
                "beacon_only_url" to allId.urls.firstOrNull { record:PresignedUrlDto -> record.type == FileType.BEACON_ONLY }
                    ?.let {
                        val json = Json { encodeDefaults = true };
                        json.encodeToString(PresignedUrlDto.`$serializer`.INSTANCE, it)
                    },)

            Result.success(workDataOf(*allPresignedUrlData))
        } catch (e: Exception) {
            // Failure carries no output data, so the cause is kept only in this log line.
            AppLog.log("RefreshPresignedUrlWorker", "doWork", "Encountered exception during work: ${e.message}")
            Result.failure()
        }
    }
}

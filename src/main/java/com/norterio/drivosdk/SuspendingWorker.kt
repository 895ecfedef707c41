package com.norterio.drivosdk

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters

/**
 * Refreshes one presigned URL of a trip: input "trip_id", "presigned_secret" and "file_type"; its
 * output is RefreshPresignedUrlsCoroutine's.
 */
class SuspendingWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = run(inputData)

    suspend fun run(input: Data?): Result {
        val data = input ?: inputData
        return RefreshPresignedUrlsCoroutine(
            data.getString("trip_id") ?: return Result.failure(),
            data.getString("presigned_secret") ?: return Result.failure(),
            data.getString("file_type") ?: return Result.failure(),
        ).refreshUrls()
    }
}

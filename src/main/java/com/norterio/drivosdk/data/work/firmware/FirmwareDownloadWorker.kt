/*
 * Downloads firmware from the input's "firmware_url" to the path in "firmware_file" through
 * DrivoPersistenceManager.
 */
package com.norterio.drivosdk.data.work.firmware

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.norterio.drivosdk.AppLog
import com.norterio.drivosdk.DrivoPersistenceManager
import java.io.IOException

/** Stores the firmware at the input's "firmware_url" in the file "firmware_file". */
class FirmwareDownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // If either input is missing, the work fails without attempting a download.
        val url = inputData.getString("firmware_url") ?: return Result.failure()
        val path = inputData.getString("firmware_file") ?: return Result.failure()
        return try {
            DrivoPersistenceManager.downloadToFile(url, path)
            AppLog.log("FirmwareDownloadWorker", "doWork", "Downloaded firmware to $path.")
            Result.success()
        } catch (e: IOException) {
            // An IOException asks WorkManager to run the work again later. Other exceptions are
            // not caught here.
            Result.retry()
        }
    }
}

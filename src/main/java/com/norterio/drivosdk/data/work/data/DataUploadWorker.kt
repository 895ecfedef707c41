/*
 * Uploads one of a trip's files to its presigned URL through DrivoPersistenceManager and turns the
 * outcome into a WorkManager result. The class is abstract, and each subclass fixes the fileType
 * used in its log lines. A missing file fails the work, while an IOException or HttpException
 * during the upload asks for a retry.
 */
package com.norterio.drivosdk.data.work.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.norterio.drivosdk.AppLog
import com.norterio.drivosdk.DrivoPersistenceManager
import com.norterio.drivosdk.data.model.remote.presigned.FileType
import com.norterio.drivosdk.data.model.remote.presigned.PresignedUrlDto
import retrofit2.HttpException
import java.io.File
import java.io.IOException

/** Uploads one of a trip's files, of [fileType], to its presigned URL. */
abstract class DataUploadWorker(
    context: Context,
    @JvmField protected val workerParams: WorkerParameters,
    private val fileType: FileType,
) : CoroutineWorker(context, workerParams) {

    /** A missing file fails; no connection or a server error retries. */
    suspend fun upload(presignedUrl: PresignedUrlDto, path: String): Result {
        // The file is checked before any network call, so an absent file never reaches the upload
        // and ends as a failure, not a retry.
        if (!File(path).exists()) {
            AppLog.log("DataUploadWorker", "upload", "No $fileType file to upload.")
            return Result.failure()
        }
        return try {
            DrivoPersistenceManager.uploadFile(presignedUrl.url, path)
            AppLog.log("DataUploadWorker", "upload", "Uploaded $fileType file.")
            Result.success()
        } catch (e: IOException) {
            Result.retry()
        } catch (e: HttpException) {
            AppLog.log("DataUploadWorker", "upload", "Retrying $fileType upload after HTTP ${e.code()}.")
            Result.retry()
        }
    }
}

/*
 * Runs one of three actions chosen by kind: fetching presigned upload URLs for a trip, or posting
 * a log request or a log line to AppLog.sink. The fetch path asks DrivoPersistenceManager for the
 * URLs and records the trip id in DrivoTracker's trip data. It then packs the trip id, the secret
 * and one JSON-encoded URL per file type into a ListenableWorker success result. I/O errors and
 * most HTTP errors become Retry, while an HTTP 401 becomes Failure.
 */
package com.norterio.drivosdk

import androidx.work.ListenableWorker.Result
import com.norterio.drivosdk.data.model.remote.presigned.FileType
import com.norterio.drivosdk.data.model.remote.presigned.PresignedUrlDto
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * kind 0 runs doWork; 1 sends payload to the log as a request for its text; any other value sends it as a line.
 * The payload cast throws if its type does not match the kind.
 */
class GetPresignedUrlsWorkerCoroutine(private val kind: Int, private val payload: Any? = null) {
    suspend fun invokeSuspend(): Any {
        return when (kind) {
            0 -> doWork()
            1 -> {
                val events = AppLog.sink
                @Suppress("UNCHECKED_CAST")
                val event = LogRequest(payload as CompletableDeferred<String>)
                // trySend does not suspend, and its result is not checked.
                events.trySend(event)
                // Unit is returned so that every branch of the when yields a value of type Any.
                Unit
            }
            else -> {
                val events = AppLog.sink
                val event = LogMessage(payload as String)
                events.trySend(event)
                Unit
            }
        }
    }

    private suspend fun doWork(): Any {
        return try {
            val presignedUrl = DrivoPersistenceManager.requestPresignedUrl()
            // The trip id is stored before the output is built, so a later serialization failure
            // would not undo this update.
            DrivoTracker.getTripData().update(presignedUrl.tripId)
            // Each file type takes the first URL entry of that type. A type with no entry gives a
            // null value, and any further entries of the same type are ignored.
            val params = listOf(
                QueryParam(key = "trip_id", value = presignedUrl.tripId),
                QueryParam(key = "presigned_secret", value = presignedUrl.secret),
                QueryParam(
                    key = "trip_url",
                    value = encodeDto(presignedUrl.urls.firstOrNull { it.type == FileType.GPS }))
                ,
                QueryParam(
                    key = "beacon_url",
                    value = encodeDto(presignedUrl.urls.firstOrNull { it.type == FileType.BEACON })),
                QueryParam(
                    key = "smartphone_url",
                    value = encodeDto(presignedUrl.urls.firstOrNull { it.type == FileType.SMARTPHONE })),
                QueryParam(
                    key = "beacon_only_url",
                    value = encodeDto(presignedUrl.urls.firstOrNull { it.type == FileType.BEACON_ONLY })),
            )
            val builder = DataBuilder(25)
            for (param in params) {
                // put takes the value first and the key second.
                builder.put(param.value, param.key)
            }
            Result.Success(builder.build())
        } catch (e: IOException) {
            // Any IOException thrown inside the try block, from the request or the trip update,
            // asks the worker to retry.
            Result.Retry()
        } catch (t: HttpException) {
            val response = t.response()
            // A 401 is not retried. A missing response or any other status code falls through to
            // Retry.
            if (response != null && response.raw().code == 401) {
                AppLog.log("GetPresignedUrlsWorker", "doWork", "Encountered HTTP 401. Company token invalid.")
                Result.Failure()
            } else {
                AppLog.log("GetPresignedUrlsWorker", "doWork", "Retrying due to HTTP exception: ${t.message}")
                Result.Retry()
            }
        }
    }

    private fun encodeDto(dto: PresignedUrlDto?): String? {
        // A null DTO gives a null value; otherwise the DTO is encoded with its generated
        // serializer through a JSON instance built from Json.Default.
        return dto?.let { JsonFactory.create(Json.Default).encodeToString(PresignedUrlDto.`$serializer`.INSTANCE, it) }
    }
}

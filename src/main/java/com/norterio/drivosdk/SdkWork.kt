package com.norterio.drivosdk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.Modifier
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import com.norterio.drivosdk.data.model.remote.config.DataUpload
import com.norterio.drivosdk.data.work.data.BeaconDataUploadWorker
import com.norterio.drivosdk.data.work.data.PhoneDataUploadWorker
import com.norterio.drivosdk.data.work.data.TripDataUploadWorker
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import java.time.Duration

/** Work data built up pair by pair; put takes the value first, then the key. */
class DataBuilder(capacity: Int) {
    private val values = LinkedHashMap<String, Any?>(capacity)

    fun put(value: Any?, key: String) {
        values[key] = value
    }

    fun build(): Data = Data.Builder().putAll(values).build()
}

/** One key and value of a worker's output. */
class QueryParam(val key: String, val value: String?)

/** The trip ids that the upload chain receives, for the host app; a receiver can await the next one. */
class Bus : MutableSharedFlow<String> by MutableSharedFlow() {
    companion object {
        /**
         * Awaits [channel]'s next trip id for the caller of [continuation]. A [ChannelContinuation]
         * with its sign bit set comes back with the id and returns it.
         */
        @JvmStatic
        fun awaitNext(channel: Bus, collector: Device?, continuation: Continuation<Any?>): Any? {
            if (continuation is ChannelContinuation && continuation.label and Int.MIN_VALUE != 0) {
                continuation.label -= Int.MIN_VALUE
                return rawResultOrThrow(continuation.result)
            }
            val frame = ChannelContinuation(channel, continuation)
            frame.sender = channel
            frame.iterator = collector
            return suspend { channel.first() }.startCoroutineUninterceptedOrReturn(frame)
        }
    }
}

suspend fun Bus.update(tripId: String) = emit(tripId)

/** Constraints with the network type given by its code (1 none, 2 connected, 3 unmetered, ...); the rest default. */
@Suppress("FunctionName", "UNUSED_PARAMETER")
fun WorkConstraints(networkType: Int, defaults: Int): Constraints =
    Constraints.Builder().setRequiredNetworkType(NetworkType.values()[networkType - 1]).build()

/** A unique chain of work under the given name; the policy is an ExistingWorkPolicy ordinal. */
@Suppress("FunctionName", "UNUSED_PARAMETER")
fun WorkChain(
    workManager: WorkManager,
    name: String,
    policy: Int,
    requests: List<OneTimeWorkRequest>,
    parents: List<WorkContinuation>?,
): WorkContinuation = workManager.beginUniqueWork(name, ExistingWorkPolicy.values()[policy], requests)

/** The upload requests of the chain that follows a trip's presigned URLs. */
object DataTask {
    fun upload(tripFilePath: String, dataUpload: DataUpload) =
        request(TripDataUploadWorker::class.java, "trip", "trip_file", tripFilePath, dataUpload)

    /**
     * A one-time upload of the file at [path] under [fileKey], tagged [tag]; Wi-Fi only needs an
     * unmetered network, any other setting a connected one; linear backoff from 30 s.
     */
    @JvmStatic
    fun request(
        worker: Class<out ListenableWorker>,
        tag: String,
        fileKey: String,
        path: String,
        dataUpload: DataUpload,
    ): OneTimeWorkRequest {
        AppLog.log(worker.simpleName, "setupRequest", "Setting up request. Using cellular: " + (dataUpload != DataUpload.WIFI_ONLY))
        return OneTimeWorkRequest.Builder(worker)
            .addTag(tag)
            .setConstraints(WorkConstraints(if (dataUpload == DataUpload.WIFI_ONLY) 3 else 2, 0))
            .setBackoffCriteria(BackoffPolicy.LINEAR, Duration.ofSeconds(30))
            .setInputData(Data.Builder().putString(fileKey, path).build())
            .build()
    }
}

object SdkUtils {
    fun buildBeaconUploadRequest(beaconFilePath: String, dataUpload: DataUpload) =
        com.norterio.drivosdk.buildBeaconUploadRequest(beaconFilePath, dataUpload)

    /** Keeps [modifier]'s content clear of the navigation bar. */
    @JvmStatic
    fun applyInsets(modifier: Modifier) = UiModifier(modifier.navigationBarsPadding())

    @JvmStatic
    fun fullWidth(modifier: Modifier) = UiModifier(modifier.fillMaxWidth())
}

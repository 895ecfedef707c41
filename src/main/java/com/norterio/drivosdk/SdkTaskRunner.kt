/*
 * Runs one of several suspend routines chosen by an integer variant, casting two untyped arguments
 * to the types that routine needs. The routines enqueue a WorkManager chain that fetches presigned
 * URLs and then uploads trip, beacon and measurement files, run a Bluetooth LE scan that feeds a
 * producer until it closes, and pick between writing TX power and enabling its notifications.
 * Others register location updates, suspend until a connection callback resumes, create the trip
 * recorder once, and drain the log channel. The runner keeps no state of its own; routines read
 * the config data store and change the objects passed in or AppGlobals.
 */
package com.norterio.drivosdk

import android.Manifest
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.norterio.drivosdk.bluetooth.DrivoPeripheral
import com.norterio.drivosdk.data.model.remote.config.TxPower
import com.norterio.drivosdk.data.work.presigned.GetPresignedUrlsWorker
import com.google.android.gms.location.LocationRequest
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlin.coroutines.suspendCoroutine

/**
 * The variant decides which casts run, so the arguments must match it: variant 2, for example,
 * needs a BeaconSession and a ByteArray, and anything else throws ClassCastException at the cast.
 * Any variant outside 0 to 5 drains the logs.
 */
class SdkTaskRunner(
    private val variant: Int,
    private val firstArg: Any?,
    private val secondArg: Any?,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope is used only by variant 1, which casts it to ProducerScope, so callers of that
     * variant must pass a producer scope.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        when (variant) {
            0 -> presignedUrls(firstArg as Context, secondArg as String)
            1 -> startScan(scope as ProducerScope<*>, firstArg as DrivoBeaconDiscoveryManager)
            2 -> applyTxPower(firstArg as BeaconSession, secondArg as ByteArray)
            3 -> startLocationUpdates(firstArg as Context, secondArg as DrivoTripRecorder)
            4 -> awaitConnection(firstArg as BeaconRegistrationManager, secondArg as DrivoPeripheral)
            5 -> startRecorder(firstArg as Context)
            else -> flushLogs()
        }
    }

    private suspend fun presignedUrls(context: Context, tripId: String) {
        // first() reads the stored config once; with no sdkConfig nothing is enqueued.
        val data = context.configDataStore.data.first().sdkConfig ?: return
        val workManager = WorkManager.getInstance(context)
        // Linear backoff with a 30 second base makes retries wait about 30, 60, 90 seconds and so
        // on, and each attempt waits for a connected network.
        val getUrlsRequest = OneTimeWorkRequestBuilder<GetPresignedUrlsWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.LINEAR, Duration.ofSeconds(30))
            .build()

        // Unique work is named by trip id with KEEP, so a second call for a trip whose chain is
        // still pending or running adds nothing.
        val getUrlsChain = workManager.beginUniqueWork(tripId, ExistingWorkPolicy.KEEP, getUrlsRequest)

        // The upload requests run after the presigned URL request.
        getUrlsChain.then(
            listOf(
                File(DrivoPersistenceManager.getTripDir(), tripId).path
                    .let { DataTask.upload(it, data.trip.dataUpload) },
                File(DrivoPersistenceManager.getBeaconDir(), tripId).path
                    .let { SdkUtils.buildBeaconUploadRequest(it, data.beacon.dataUpload) },
                File(DrivoPersistenceManager.getMeasurementDir(), tripId).path
                    .let { PluginExceptions.buildMeasurementUploadRequest(it, data.smartphone.dataUpload) },
            )
        ).enqueue()
    }

    // region DrivoBeaconDiscoveryManager

    private suspend fun startScan(producer: ProducerScope<*>, manager: DrivoBeaconDiscoveryManager) {
        // The callback and the timeout share this set, so each peripheral is held once however
        // often it is reported.
        val discoveredBeacons = mutableSetOf<DrivoPeripheral>()
        val builder = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
        // Results are batched only where the adapter supports offloaded batching.
        if (BluetoothUtils.bluetoothManager?.adapter?.isOffloadedScanBatchingSupported == true) {
            // With a 5000 ms report delay, results arrive in batches about every 5 seconds instead
            // of one by one.
            builder.setReportDelay(5000L)
        }
        val settings = builder
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()
        // The callback is stored on the manager and is also the instance handed to the scanner
        // below.
        manager.discoverCallback = DiscoverCallback(discoveredBeacons, manager, producer)

        // A failed start cancels the producer, but the code still schedules the timeout and
        // reaches awaitClose, whose block then stops the scan.
        if (!BluetoothScanner.startScan(null, settings, manager.discoverCallback)) {
            producer.cancel("Failed to start bluetooth scan.")
        }

        // The timeout gets the same producer and set, and fires 10000 ms (10 seconds) after
        // scheduling.
        manager.timer.schedule(
            DiscoverTimeout(producer, discoveredBeacons),
            10000L,
        )

        AppLog.log(
            "DrivoBeaconDiscoveryManager",
            "startBluetoothScan",
            "Starting scan.",
        )

        // Suspends until the channel closes or is cancelled, and always runs stopBluetoothScan on
        // the way out.
        producer.awaitClose { manager.stopBluetoothScan() }
    }

    // endregion

    private suspend fun applyTxPower(task: BeaconSession, characteristicValue: ByteArray) {
        // Returns without touching the peripheral when there is no store or no config.
        val sdkConfig = task.configStore?.data?.first()?.sdkConfig ?: return
        // Maps the configured level onto 0 to 3, so MEDIUM becomes 2; characteristicValue must
        // hold at least one byte for the comparison below.
        val txPower = when (sdkConfig.beacon.txPower) {
            TxPower.LOWEST -> 0
            TxPower.LOW -> 1
            TxPower.MEDIUM -> 2
            TxPower.HIGH -> 3
        }
        // If the characteristic already holds the value we want, we don't need to re-set it.
        if (characteristicValue[0].toInt() == txPower) {
            (task.peripheral ?: return)
                .run {
                    // For example, a current value of [2] with MEDIUM configured skips the write
                    // and only enables notifications.
                    enqueue(EnableNotificationTask(this, txPowerNotifyCharacteristic() ?: return))
                }
        } else {
            (task.peripheral ?: return).run {
                // Otherwise the single byte is written, e.g. HIGH writes [3]; a missing peripheral
                // or characteristic ends the routine silently.
                writeCharacteristic(txPowerWriteCharacteristic() ?: return, byteArrayOf(txPower.toByte()))
            }
        }
    }

    // region DrivoTripRecorder

    private suspend fun startLocationUpdates(context: Context, recorder: DrivoTripRecorder) {
        // The check runs on the IO dispatcher, and a null result ends the routine before any
        // request is built.
        withContext(Dispatchers.IO) { isLocationServicesAvailable() } ?: return

        AppLog.log(
            "DrivoTripRecorder", "init",
            "Location services available. Trying to register for updates.",
        )

        // Asks for high accuracy fixes at a 1000 ms interval.
        val locationRequest = LocationRequest.Builder(
            LocationRequest.PRIORITY_HIGH_ACCURACY,
            1000L,
        ).build()

        // Registration goes ahead when either coarse or fine location is granted and stops only
        // when both are denied.
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION,
            ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            AppLog.log(
                "DrivoTripRecorder", "init",
                "Insufficient location permission. Cannot start trip recording.",
            )
            return
        }

        // Updates are delivered on the main looper; the task listeners only log, and the
        // completion one runs alongside whichever of success, cancel or failure happens.
        recorder.locationClient
            .requestLocationUpdates(locationRequest, recorder.locationListener, Looper.getMainLooper())
            .addOnCompleteListener {
                AppLog.log("DrivoTripRecorder", "init", "Location update registration completed.")
            }
            .addOnSuccessListener {
                AppLog.log("DrivoTripRecorder", "init", "Registered for location updates.")
            }
            .addOnCanceledListener {
                AppLog.log("DrivoTripRecorder", "init", "Location update registration canceled.")
            }
            .addOnFailureListener {
                AppLog.log("DrivoTripRecorder", "init", "Failed to register for location updates.")
            }
    }

    // endregion

    private suspend fun awaitConnection(connector: BeaconRegistrationManager, peripheral: DrivoPeripheral) {
        // The connector keeps the continuation and resumes it from its callback.
        suspendCoroutine<Unit> {
            // The continuation is set before connect() so a callback that comes right away can
            // resume it; suspendCoroutine cannot be cancelled, so the caller waits until the
            // connector resumes it.
            connector.continuation = it
            peripheral.setCallback(connector.callback)
            peripheral.connect()
        }
    }

    // region DrivoController

    private suspend fun startRecorder(context: Context) {
        val data = context.configDataStore.data.first().sdkConfig
        if (data == null) {
            AppLog.log(
                "DrivoController", "bluetoothConnected", "No config. Cannot start recorder.",
            )
        } else {
            // Only the first call with a config builds a recorder; later calls keep the existing
            // one.
            AppGlobals.tripRecorder = AppGlobals.tripRecorder ?: DrivoTripRecorder(context, data)
        }
    }

    // endregion

    // region AppLog

    private suspend fun flushLogs() {
        // Entries are handled one at a time in the order they were sent, so a read request sees
        // every message queued before it; the loop ends only when the channel closes.
        AppLog.messages.consumeEach { entry ->
            when (entry) {
                is LogMessage -> AppLog.write(entry.message)
                is LogRequest -> entry.result.complete(AppLog.readLog())
            }
        }
    }

    // endregion

}

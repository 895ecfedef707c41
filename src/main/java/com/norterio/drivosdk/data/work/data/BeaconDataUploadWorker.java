/*
 * Worker for beacon data that reads a JSON-encoded PresignedUrlDto from input key "beacon_url" and
 * a string from "beacon_file", then hands both to the inherited upload method. The superclass is
 * built with FileType.BEACON. A missing key or a decoding error returns Result.failure() without
 * calling upload.
 */
package com.norterio.drivosdk.data.work.data;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.norterio.drivosdk.JsonFactory;
import com.norterio.drivosdk.data.model.remote.presigned.FileType;
import com.norterio.drivosdk.data.model.remote.presigned.PresignedUrlDto;

import kotlin.coroutines.Continuation;
import kotlinx.serialization.SerializationException;
import kotlinx.serialization.json.Json;

public final class BeaconDataUploadWorker extends DataUploadWorker {

    public BeaconDataUploadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams, FileType.BEACON);
    }

    @Override
    public final Object doWork(Continuation continuation) {
        PresignedUrlDto presignedUrl;
        String beaconUrl = workerParams.getInputData().getString("beacon_url");
        // A missing key ends the work with a failure result before any decoding.
        if (beaconUrl == null) return ListenableWorker.Result.failure();

        // Decoding errors thrown as SerializationException or IllegalArgumentException become a
        // failure result. Any other exception propagates.
        try {
            // A Json instance is created on each run from Json.Default. A URL object missing any
            // of its three keys fails here with a missing-field SerializationException.
            Json defaultJson = JsonFactory.create(Json.Default);
            presignedUrl = (PresignedUrlDto) defaultJson.decodeFromString(
                    PresignedUrlDto.Companion.serializer(), beaconUrl);
        } catch (SerializationException e) {
            return ListenableWorker.Result.failure();
        } catch (IllegalArgumentException e2) {
            return ListenableWorker.Result.failure();
        }

        // This key is read only after the URL decodes, so malformed URL input fails first,
        // whatever this key holds.
        String beaconFile = workerParams.getInputData().getString("beacon_file");
        if (beaconFile == null) return ListenableWorker.Result.failure();
        // Whatever upload returns is passed back unchanged, using the same continuation.
        return upload(presignedUrl, beaconFile, continuation);
    }
}

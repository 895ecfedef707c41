/*
 * Worker for trip GPS data that decodes a PresignedUrlDto from input key "trip_url", reads a
 * string under "trip_file" and calls the inherited upload with both. The superclass is built with
 * FileType.GPS. If either key is missing or the JSON cannot be decoded, it returns
 * Result.failure() and upload is never reached.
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

public final class TripDataUploadWorker extends DataUploadWorker {

    public TripDataUploadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams, FileType.GPS);
    }

    @Override
    public final Object doWork(Continuation continuation) {
        PresignedUrlDto presignedUrl;
        String tripPresignedUrl = workerParams.getInputData().getString("trip_url");
        // A missing key ends the work with a failure result before any decoding.
        if (tripPresignedUrl == null) return ListenableWorker.Result.failure();

        // Decoding errors thrown as SerializationException or IllegalArgumentException become a
        // failure result. Any other exception propagates.
        try {
            // Each run builds a new Json via JsonFactory. Input lacking any required key throws a
            // SerializationException here, which the catch below turns into failure.
            Json defaultJson = JsonFactory.create(Json.Default);
            presignedUrl = (PresignedUrlDto) defaultJson.decodeFromString(
                    PresignedUrlDto.Companion.serializer(), tripPresignedUrl);
        } catch (SerializationException e) {
            return ListenableWorker.Result.failure();
        } catch (IllegalArgumentException e2) {
            return ListenableWorker.Result.failure();
        }

        // This key is read only after successful decoding, so an undecodable trip URL fails first
        // even when this key is absent.
        String gpsFile = workerParams.getInputData().getString("trip_file");
        if (gpsFile == null) return ListenableWorker.Result.failure();
        // The result of upload, called with the same continuation, is returned without change.
        return upload(presignedUrl, gpsFile, continuation);
    }
}

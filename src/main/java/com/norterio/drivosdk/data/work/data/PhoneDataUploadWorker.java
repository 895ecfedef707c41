/*
 * Worker for smartphone data that decodes a PresignedUrlDto from the JSON string under input key
 * "smartphone_url", reads a string under "smartphone_file" and passes both to the inherited upload
 * method. The superclass is built with FileType.SMARTPHONE. Absent keys or undecodable JSON
 * produce Result.failure() before any upload starts.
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

public final class PhoneDataUploadWorker extends DataUploadWorker {

    public PhoneDataUploadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams, FileType.SMARTPHONE);
    }

    @Override
    public final Object doWork(Continuation continuation) {
        PresignedUrlDto presignedUrl;
        String smartphoneUrl = workerParams.getInputData().getString("smartphone_url");
        // A missing key ends the work with a failure result before any decoding.
        if (smartphoneUrl == null) return ListenableWorker.Result.failure();

        // Decoding errors thrown as SerializationException or IllegalArgumentException become a
        // failure result. Any other exception propagates.
        try {
            // A fresh Json from JsonFactory is built on every run. Missing "expires_at", "type" or
            // "url" surfaces as a SerializationException and is caught below.
            Json defaultJson = JsonFactory.create(Json.Default);
            presignedUrl = (PresignedUrlDto) defaultJson.decodeFromString(
                    PresignedUrlDto.Companion.serializer(),
                    smartphoneUrl);
        } catch (SerializationException e) {
            return ListenableWorker.Result.failure();
        } catch (IllegalArgumentException e2) {
            return ListenableWorker.Result.failure();
        }

        // This key is checked only once the URL has decoded, so bad URL input fails before this
        // key is looked at.
        String smartphoneFile = workerParams.getInputData().getString("smartphone_file");
        if (smartphoneFile == null) return ListenableWorker.Result.failure();
        // The same continuation goes to upload, and its return value is returned directly.
        return upload(presignedUrl, smartphoneFile, continuation);
    }
}

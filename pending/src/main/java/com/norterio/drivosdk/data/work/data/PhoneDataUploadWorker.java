package com.norterio.drivosdk.data.work.data;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.norterio.drivosdk.Continuation;
import com.norterio.drivosdk.FailureResult;
import com.norterio.drivosdk.Json;
import com.norterio.drivosdk.JsonFactory;
import com.norterio.drivosdk.SdkRequestException;
import com.norterio.drivosdk.data.model.remote.presigned.FileType;
import com.norterio.drivosdk.data.model.remote.presigned.PresignedUrlDto;

/**
 * Input data must hold "smartphone_url", a JSON-encoded PresignedUrlDto, and "smartphone_file".
 * Both are passed to upload for the SMARTPHONE file type.
 */
public final class PhoneDataUploadWorker extends DataUploadWorker {

    public PhoneDataUploadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams, FileType.SMARTPHONE);
    }

    @Override
    public final Object doWork(Continuation continuation) {
        PresignedUrlDto presignedUrl;
        String smartphoneUrl = workerParams.getInputData().getString("smartphone_url");
        // A missing key ends the work with a FailureResult before any decoding.
        if (smartphoneUrl == null) return new FailureResult();

        // Decoding errors thrown as SdkRequestException or IllegalArgumentException become a
        // FailureResult. Any other exception propagates.
        try {
            Json defaultJson = JsonFactory.create(Json.Default);
            defaultJson.getClass();
            presignedUrl = (PresignedUrlDto) defaultJson.decodeFromString(
                    PresignedUrlDto.Companion.serializer(),
                    smartphoneUrl);
        } catch (SdkRequestException e) {
            return new FailureResult();
        } catch (IllegalArgumentException e2) {
            return new FailureResult();
        }

        // Checked only after the URL decodes, so a malformed URL fails first.
        String smartphoneFile = workerParams.getInputData().getString("smartphone_file");
        if (smartphoneFile == null) return new FailureResult();
        return upload(presignedUrl, smartphoneFile, continuation);
    }
}

package com.norterio.drivosdk;

import androidx.work.OneTimeWorkRequest;

import com.norterio.drivosdk.data.model.remote.config.DataUpload;
import com.norterio.drivosdk.data.work.data.PhoneDataUploadWorker;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.internal.PluginExceptionsKt;

/**
 * The serialization plugin's missing-field error: names each element whose bit is set in the
 * golden mask and not in seen.
 */
public final class PluginExceptions {
    private PluginExceptions() {
    }

    public static void throwMissingFieldException(int seen, int goldenMask, SerialDescriptor descriptor) {
        PluginExceptionsKt.throwMissingFieldException(seen, goldenMask, descriptor);
    }

    public static void throwMissingField(int seen, int goldenMask, SerialDescriptor descriptor) {
        throwMissingFieldException(seen, goldenMask, descriptor);
    }

    /** The upload request for a trip's phone measurement file. */
    public static OneTimeWorkRequest buildMeasurementUploadRequest(String path, DataUpload dataUpload) {
        return DataTask.request(PhoneDataUploadWorker.class, "smartphone", "smartphone_file", path, dataUpload);
    }
}

package com.norterio.drivosdk.data.work.presigned

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.norterio.drivosdk.GetPresignedUrlsWorkerCoroutine

/** Asks the server for a trip's presigned URLs; its output feeds the upload workers after it. */
class GetPresignedUrlsWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = GetPresignedUrlsWorkerCoroutine(0).invokeSuspend() as Result
}

/*
 * Sends a support request: it posts progress, creates a log bundle from the description, uploads
 * the tracker logs and the exported app logs under the bundle's two names, then posts either a
 * success message or the BeaconException's text.
 */
package com.norterio.drivosdk

import ch.mobiliar.cleverDrive.R
import kotlinx.coroutines.channels.Channel
import java.io.File

class SupportRequestSubmitter(
    private val sessionManager: SessionManager,
    private val appLogStore: LogManager,
    private val errorChannel: Channel<Text>,
    private val successChannel: Channel<Text>,
    private val progressChannel: Channel<Text?>
) : SessionBase(sessionManager) {

    /**
     * Returns true only after both uploads finish; a BeaconException sends its text and returns
     * false, any other exception propagates, and progress is reset to null in every case.
     */
    suspend fun submitSupportRequest(description: String): Boolean {
        return try {
            progressChannel.send(Text.Resource(R.string.progress_support))
            val logBundle = logApi.createLogBundle(description)
            val drivoTrackerLogs = File.createTempFile("drivo", ".log").apply { writeText(DrivoTracker.getLogs()) }
            val appLogs = appLogStore.exportLogs(sessionManager.userInfo, sessionManager.getBeaconId())
            try {
                logApi.uploadLogs(logBundle.zipName, drivoTrackerLogs)
                logApi.uploadLogs(logBundle.reportName, appLogs)
            } finally {
                // The exported log files are temporary and removed whether or not the upload succeeded
                drivoTrackerLogs.delete()
                appLogs.delete()
            }
            successChannel.send(Text.Resource(R.string.success_support_contacted))
            true
        } catch (e: BeaconException) {
            errorChannel.send(e.text)
            false
        } finally {
            progressChannel.send(null)
        }
    }
}

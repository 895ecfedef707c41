/*
 * Connects a beacon peripheral to the session. It reads the beacon id, reports progress, sets up
 * tracking and then activates the beacon through the service. Known failures are mapped to user
 * texts on the error channel.
 */
package com.norterio.drivosdk

import ch.mobiliar.cleverDrive.R
import com.norterio.drivosdk.bluetooth.DrivoPeripheral
import kotlinx.coroutines.channels.Channel

internal class BeaconConnector(
    private val sessionManager: SessionManager,
    val errorChannel: Channel<Text?>,
    val progressChannel: Channel<Text?>
) : SessionBase(sessionManager) {

    suspend fun connectBeacon(connectedBeacon: DrivoPeripheral): Boolean {
        // Without a stored beacon id, false is returned before anything is sent on either channel.
        val beaconId = sessionManager.getBeaconId() ?: return false

        try {
            progressChannel.send(Text.Resource(R.string.progress_beacon_connect))
            DrivoTracker.setupBeacon(connectedBeacon)

            // Activation runs only if setup did not throw, and true is returned only when it
            // succeeds.
            gvwService().activateBeacon(connectedBeacon.name, beaconId)
            return true
        } catch (error: DrivoSDKError) {
            when (error) {
                DrivoSDKError.NoConnection ->   errorChannel.send(Text.Resource(R.string.error_no_connection))
                DrivoSDKError.BLEError ->       errorChannel.send(Text.Resource(R.string.error_beacon_connect))
                else ->                         errorChannel.send(Text.Resource(R.string.error_unknown))
            }
        } catch (error: BeaconException) {
            errorChannel.send(error.text)
        } finally {
            // Runs after success or after either caught error, so any attempt past the id check
            // ends by clearing progress with null.
            progressChannel.send(null)
        }
        return false
    }
}

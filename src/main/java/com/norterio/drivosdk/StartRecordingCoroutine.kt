/*
 * Connects a beacon while the onboarding flag is raised. Only on success does it store the
 * peripheral's name, hide onboarding, post a success message and start recording.
 */
package com.norterio.drivosdk

import ch.mobiliar.cleverDrive.R
import com.norterio.drivosdk.bluetooth.DrivoPeripheral

internal suspend fun ViewModelHolder.startRecording(peripheral: DrivoPeripheral) {
    updateState(currentState().copy(onboarding = true))
    if (connector.connectBeacon(peripheral)) {
        beaconStore.setBeaconId(peripheral.name)
        onboardingVisible.value = false
        messages.send(Text.Resource(R.string.success_onboarding))
        DrivoTracker.startRecording(peripheral)
    }
    // Reached whether or not the beacon connected, so the flag is cleared in both cases.
    updateState(currentState().copy(onboarding = false))
}

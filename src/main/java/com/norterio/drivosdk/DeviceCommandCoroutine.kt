/*
 * Passes a device and a payload to the host's starter.
 */
package com.norterio.drivosdk

internal suspend fun runDeviceCommand(host: SessionHost, device: Device, payload: Any) {
    host.starter.start(device, payload)
}

/*
 * Writes the given interval value to the sensor's target.
 */
package com.norterio.drivosdk

class WriteValueCoroutine(
    private val sensor: ValueSensor,
    private val interval: Float,
) {
    suspend fun write() {
        sensor.target.write(interval)
    }
}

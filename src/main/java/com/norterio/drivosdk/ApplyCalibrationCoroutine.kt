/*
 * Copies the four calibration components from a source onto the target calibration and then
 * persists it.
 */
package com.norterio.drivosdk

class ApplyCalibrationCoroutine(
    private val calibration: Calibration,
    private val calibrationSource: CalibrationValues,
) {
    suspend fun apply() {
        calibration.x = calibrationSource.x
        calibration.y = calibrationSource.y
        calibration.z = calibrationSource.z
        calibration.w = calibrationSource.w
        // Persist runs last, after all four fields are set.
        calibration.persist()
    }
}

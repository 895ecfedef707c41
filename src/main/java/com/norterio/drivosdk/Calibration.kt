package com.norterio.drivosdk

/** The four components of a sensor calibration. */
open class CalibrationValues(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f, var w: Float = 0f)

/** The beacon's sensor calibration, kept in the SDK's settings. */
class Calibration : CalibrationValues() {
    fun persist() {
        SdkPreferences.preferences.edit()
            .putFloat("calibrationX", x)
            .putFloat("calibrationY", y)
            .putFloat("calibrationZ", z)
            .putFloat("calibrationW", w)
            .apply()
    }
}

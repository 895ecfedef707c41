package com.norterio.drivosdk

import android.content.SharedPreferences

/** The SDK's settings: the token and the beacon address that its requests and trips carry. */
object SdkPreferences {
    lateinit var preferences: SharedPreferences
}

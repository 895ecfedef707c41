package com.norterio.drivosdk

import android.content.Context

/** The newest beacon firmware stored in the app's "firmware" directory; its file name is its version. */
object FirmwareInfo {
    @JvmStatic
    val version: String?
        get() = ConnectionState.contextRef?.get()?.getDir("firmware", Context.MODE_PRIVATE)?.list()?.maxOrNull()
}

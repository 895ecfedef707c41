package com.norterio.drivosdk

import android.content.Context

/** The newest beacon firmware stored in the app's "firmware" directory; its file name is its version. */
object FirmwareInfo {
    @JvmStatic
    val version: String?
        get() = ConnectionState.contextRef?.get()?.getDir("firmware", Context.MODE_PRIVATE)?.list()?.maxWithOrNull(::compare)

    /** Orders versions by their dot-separated numbers, so "2.10" comes after "2.9". */
    @JvmStatic
    fun compare(a: String, b: String): Int {
        val x = a.split('.')
        val y = b.split('.')
        for (i in 0 until maxOf(x.size, y.size)) {
            val order = (x.getOrNull(i)?.toIntOrNull() ?: 0).compareTo(y.getOrNull(i)?.toIntOrNull() ?: 0)
            if (order != 0) return order
        }
        return 0
    }
}

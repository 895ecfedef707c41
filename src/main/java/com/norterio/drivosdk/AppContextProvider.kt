/*
 * Gives Java callers ConnectionState's held context, or null when none is held.
 */
package com.norterio.drivosdk

import android.content.Context

object AppContextProvider {
    @JvmStatic
    fun getContext(): Context? = ConnectionState.contextRef?.get()
}

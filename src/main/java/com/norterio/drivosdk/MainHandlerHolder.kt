/*
 * When the object is first used, builds a MainHandler around an async main-looper Handler obtained
 * by reflection in createAsyncHandler.
 */
package com.norterio.drivosdk

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

internal object MainHandlerHolder {

    const val MAIN_PRIORITY = 0

    /**
     * Any failure in that reflective call leaves handler null instead of throwing, so callers must
     * check it.
     */
    val handler: MainHandler? = runCatching {
        MainHandler(createAsyncHandler(Looper.getMainLooper()))
    }.getOrNull()

    @Volatile
    private var choreographer: Choreographer? = null

    // Handler.createAsync is looked up reflectively
    @JvmStatic
    fun createAsyncHandler(looper: Looper): Handler {
        val handler = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper)
        return handler as Handler
    }
}

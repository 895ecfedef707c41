package com.norterio.drivosdk

import android.widget.Magnifier
import kotlin.coroutines.coroutineContext

suspend fun updateMagnifier(owner: MagnifierOwner) {
    // Wait for the next frame before refreshing the magnifier.
    frameClockOf(coroutineContext).collect(FrameAction())
    // The holder is read after the frame wait, so it reflects the state at that frame.
    val holder = owner.magnifierHolder
    // With no holder there is nothing to refresh; the frame wait has still happened.
    if (holder != null) {
        (holder.magnifier as Magnifier).update()
    }
}

package com.norterio.drivosdk

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.animateDecay
import androidx.compose.foundation.gestures.ScrollScope
import java.util.concurrent.CancellationException
import kotlin.math.abs

suspend fun performFling(speed: Float, flingBehavior: DefaultFlingBehavior, scrollScope: ScrollScope): Float {
    // Speeds of magnitude 1 or less are returned unchanged, and only larger ones run the decay.
    if (abs(speed) > 1) {
        val ref = FloatHolder()
            .apply { value = speed }
        val lastValue = FloatHolder()
        val state = AnimationState(0.0f, speed)
        try {
            state.animateDecay(flingBehavior.flingDecay, false, FlingFrame(lastValue, scrollScope, ref, flingBehavior, 2))
        } catch (e: CancellationException) {
            // Cancelled: keep the velocity the state had reached
            ref.value = state.velocity
        }
        // This is the original speed unless the fling frame or the cancellation path overwrote it.
        return ref.value
    }
    return speed
}

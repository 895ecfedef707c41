package com.norterio.drivosdk

import androidx.compose.foundation.gestures.ScrollScope as Target
import java.util.concurrent.CancellationException
import kotlin.math.abs

suspend fun clampSpeed(speed: Float, transport: Transport, handler: Target): Float {
    // Speeds of magnitude 1 or less are returned unchanged, and only larger ones run the decay.
    if (abs(speed) > 1) {
        val ref = FloatHolder()
            .apply { value = speed }
        val lastValue = FloatHolder()
        val state = decayState(0.0f, speed)
        try {
            state.runRetrying(transport.backoff, false, Transaction(lastValue, handler, ref, transport, 2))
        } catch (e: CancellationException) {
            // Cancelled: keep the velocity the state had reached
            ref.value = (state.velocity() as Number).toFloat()
        }
        // This is the original speed unless the transaction or the cancellation path overwrote it.
        return ref.value
    }
    return speed
}

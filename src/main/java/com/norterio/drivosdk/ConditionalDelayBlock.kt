package com.norterio.drivosdk

import androidx.compose.foundation.interaction.MutableInteractionSource as SinkConsumer
import androidx.compose.foundation.interaction.PressInteraction.Press as Sink
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay
import com.norterio.drivosdk.CoroutineScopeHolder as ScopeCredit
import com.norterio.drivosdk.ValueHolder as SinkTarget

/**
 * Optionally waits first, then hands a new [Sink] to the consumer and stores it on the target.
 */
class ConditionalDelayBlock(
    private val condition: ScopeCredit,
    private val delayMillis: Offset,
    private val action: SinkConsumer,
    private val target: SinkTarget,
) {
    suspend operator fun invoke() {
        if (condition() == true) {
            // The wait uses DelayConfig.DELAY_MILLIS; delayMillis only configures the new Sink.
            delay(DelayConfig.DELAY_MILLIS)
        }
        val sink = Sink(delayMillis).also { action.emit(it) }
        // Stored only after action has accepted it.
        target.value = sink
    }
}

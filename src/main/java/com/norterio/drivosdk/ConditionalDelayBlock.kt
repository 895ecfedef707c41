package com.norterio.drivosdk

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay

/**
 * Optionally waits first, then hands a new [PressInteraction.Press] to the consumer and stores it on the target.
 */
class ConditionalDelayBlock(
    private val condition: CoroutineScopeHolder,
    private val pressPoint: Offset,
    private val action: MutableInteractionSource,
    private val target: ValueHolder,
) {
    suspend operator fun invoke() {
        if (condition() == true) {
            // The wait uses DelayConfig.DELAY_MILLIS; pressPoint only places the new press.
            delay(DelayConfig.DELAY_MILLIS)
        }
        val sink = PressInteraction.Press(pressPoint).also { action.emit(it) }
        // Stored only after action has accepted it.
        target.value = sink
    }
}

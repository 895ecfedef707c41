package com.norterio.drivosdk

import androidx.compose.foundation.interaction.Interaction as UserInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource as InteractionChannel
import kotlinx.coroutines.CoroutineScope

class ValueEmitter(
    private val collector: InteractionChannel,
    private val value: UserInteraction,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Emits the one fixed interaction into the channel on each invocation.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        collector.emit(value)
    }
}

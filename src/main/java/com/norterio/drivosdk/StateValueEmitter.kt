package com.norterio.drivosdk

import androidx.compose.foundation.interaction.MutableInteractionSource as InteractionChannel
import androidx.compose.foundation.interaction.PressInteraction.Cancel as PressCancel
import androidx.compose.foundation.interaction.PressInteraction.Press as PressEvent
import androidx.compose.foundation.interaction.PressInteraction.Release as SinkWrapper
import kotlinx.coroutines.CoroutineScope

class StateValueEmitter(
    private val holder: CollectorFactory,
    private val isSuccess: Boolean,
    private val collector: InteractionChannel?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Emits the held press as a success or a cancel, then clears it. It is cleared even when there
     * is no collector. Does nothing when empty.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val localResult = holder.value as PressEvent?
        if (localResult != null) {
            val result = if (isSuccess) {
                SinkWrapper(localResult)
            } else PressCancel(localResult)
            collector?.emit(result)
            holder.value = null
        }
    }
}

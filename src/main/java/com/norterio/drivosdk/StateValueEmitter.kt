/*
 * Ends a pending press kept in the holder. It emits Release when isSuccess is true and Cancel
 * otherwise, then clears the holder so the same press cannot be ended twice.
 */
package com.norterio.drivosdk

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.CoroutineScope

class StateValueEmitter(
    private val holder: CollectorFactory,
    private val isSuccess: Boolean,
    private val collector: MutableInteractionSource?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val localResult = holder.value as PressInteraction.Press?
        if (localResult != null) {
            val result = if (isSuccess) {
                PressInteraction.Release(localResult)
            } else PressInteraction.Cancel(localResult)
            // With a null source the emit is skipped, but the holder is still cleared.
            collector?.emit(result)
            holder.value = null
        }
    }
}

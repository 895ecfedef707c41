/*
 * Emits one fixed interaction into the source on each call and suspends while emit suspends.
 */
package com.norterio.drivosdk

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import kotlinx.coroutines.CoroutineScope

class ValueEmitter(
    private val collector: MutableInteractionSource,
    private val value: Interaction,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        collector.emit(value)
    }
}

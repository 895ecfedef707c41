/*
 * Feeds every interaction from the source into an InteractionCollector that shares a fresh list
 * with the target.
 */
package com.norterio.drivosdk

import androidx.compose.foundation.interaction.MutableInteractionSource
import kotlinx.coroutines.CoroutineScope

class ListCollector(
    private val source: MutableInteractionSource,
    private val target: CollectorFactory,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A new list for each call, so no entries carry over between runs.
        val list = arrayListOf<Any?>()
        // collecting the event stream never completes normally
        source.interactions.collect(
            InteractionCollector(
                list,
                target,
                1
            )
        )
    }
}

/*
 * Adapts an EventBus into a suspend function that, when invoked, collects each emitted event into
 * the action.
 */
package com.norterio.drivosdk

import kotlinx.coroutines.CoroutineScope

internal class ActionCollector(
    private val source: EventBus,
    private val action: Action
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        source.events.collect { value ->
            action(value)
        }
    }
}

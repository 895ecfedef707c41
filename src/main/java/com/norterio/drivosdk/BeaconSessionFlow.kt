/*
 * Loops while the scope is active, taking events from the parent. Only a ResultEvent does work: it
 * is handled, then an action runs through the parent's runner, and the box's final value chooses
 * between stop and cancel.
 */
package com.norterio.drivosdk

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal class BeaconSessionFlow(val parent: SessionController) {

    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            // A fresh box per event keeps an action from seeing the previous event.
            val vb = ValueBox<Any?>()
            // Suspends until an event arrives; events that are not a ResultEvent are dropped.
            val ev = parent.events.receive()
            vb.value = ev
            val ev2 = vb.value
            when (ev2) {
                is ResultEvent -> {
                    parent.handleResult(scope, ev2)
                    try {
                        val action = EventAction(vb, parent, null)
                        parent.eventRunner.run(EventRunnerBlock(parent, action, null))
                        // The action may replace the stored event, so the latest one decides how it ends
                        when (val last = vb.value) {
                            is StopEvent -> parent.handleStop(scope, last)
                            is CancelEvent -> parent.handleCancel(scope)
                        }
                    } catch (e: CancellationException) {
                        // A cancellation during the action is not rethrown, so the loop goes on
                        // while the scope stays active.
                        parent.handleCancel(scope)
                    }
                }
            }
        }
    }
}

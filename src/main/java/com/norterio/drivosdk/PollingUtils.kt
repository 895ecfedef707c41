/*
 * Pointer helpers for a TimeoutDensityScope: one drains events until every pointer is released,
 * one waits for a first press, and one waits for release or cancellation.
 */
package com.norterio.drivosdk

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

val noPressGesture = GestureCallback(3, null, 2)

suspend fun TimeoutDensityScope.pollUntilIdle() {
    do {
        val event = awaitPointerEvent(PointerEventPass.Main)
        // Every change is consumed, and the loop exits on the first event in which no pointer is
        // pressed.
        event.changes.forEach { it.consume() }
    } while (event.changes.any { change -> change.pressed })
}

suspend fun TimeoutDensityScope.awaitFirstDown(
    strict: Boolean = true,
    pass: PointerEventPass = PointerEventPass.Main,
): PointerInputChange {
    while (true) {
        val event = awaitPointerEvent(pass)
        val allDown = event.changes.all {
            if (strict) {
                // Strict mode accepts only an unconsumed change that was up before and is down
                // now.
                !(it.isConsumed() || it.previousPressed || !it.pressed)
            } else TouchChanges.changedToDownIgnoreConsumed(it)
        }
        // Every change in the event must qualify, and the first one is returned.
        if (allDown) return event.changes[0]
    }
}

suspend fun TimeoutDensityScope.waitForUpOrCancellation(pass: PointerEventPass): PointerInputChange? {
    while (true) {
        val event = awaitPointerEvent(pass)
        val allUp = event.changes.all {
            TouchChanges.changedToUp(it)
        }
        if (!allUp) {
            val cancelled = event.changes.any { change ->
                change.isConsumed() || TouchChanges.isOutOfBounds(change, owner.size, getExtendedTouchPadding())
            }
            if (cancelled) {
                return null
            }
            // a change consumed in the final pass cancels as well
            val finalEvent = awaitPointerEvent(PointerEventPass.Final)
            if (finalEvent.changes.any { it.isConsumed() }) {
                return null
            }
        } else {
            // Returns the first change once every pointer in the event is up.
            return event.changes[0]
        }
    }
}

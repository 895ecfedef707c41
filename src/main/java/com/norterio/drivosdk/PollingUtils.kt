package com.norterio.drivosdk

import androidx.compose.ui.input.pointer.PointerEventPass as EventPass
import androidx.compose.ui.input.pointer.PointerInputChange as TouchChange

val defaultOptions = GestureCallback(3, null, 2)

/**
 * Consumes every change of each event and keeps reading until no pointer is pressed. At least one
 * event is always read.
 */
suspend fun TimeoutDensityScope.pollUntilIdle() {
    do {
        val event = setLayoutDirectionAndWait(EventPass.Main)
        event.changes.forEach { it.consume() }
    } while (event.changes.any { change -> change.pressed })
}

suspend fun TimeoutDensityScope.awaitSettled(
    strict: Boolean = true,
    dispatcher: EventPass = EventPass.Main,
): TouchChange {
    while (true) {
        val event = setLayoutDirectionAndWait(dispatcher)
        val settled = event.changes.all {
            if (strict) {
                val isPending = it.isConsumed()
                // Strict mode accepts only a fresh press: pressed now, not pressed before, and not
                // consumed.
                !(isPending || it.previousPressed || !it.pressed)
            } else TouchChanges.changedToDownIgnoreConsumed(it)
        }
        // An event with no changes passes all(), and indexing it then throws.
        if (settled) return event.changes[0]
    }
}

/**
 * Returns the first change once every change is up. Returns null when any change is consumed or
 * out of bounds, in this pass or in the Final pass.
 */
suspend fun TimeoutDensityScope.awaitResolved(d: EventPass): TouchChange? {
    while (true) {
        val deferred = setLayoutDirectionAndWait(d)
        val res = deferred.changes.all {
            TouchChanges.changedToUp(it)
        }
        if (!res) {
            val settled = deferred.changes.any { change ->
                change.isConsumed() || TouchChanges.isOutOfBounds(change, owner.size, getCenterOffset())
            }
            if (settled) {
                return null
            }
            // a change consumed in the final pass cancels as well
            val finalEvent = setLayoutDirectionAndWait(EventPass.Final)
            if (finalEvent.changes.any { it.isConsumed() }) {
                return null
            }
        } else {
            return deferred.changes[0]
        }
    }
}

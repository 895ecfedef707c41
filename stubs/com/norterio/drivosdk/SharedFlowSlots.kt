/*
 * Stand-in: kotlinx.coroutines' shared flow slot and subscription count flow, which its shared
 * flows' slot pool (SharedSlotPool) uses and kotlinx keeps internal.
 */
package com.norterio.drivosdk

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlin.coroutines.Continuation

/** A subscriber's slot in a pool of type [F]. */
abstract class SlotItem<F> {
    /** Takes the slot for a subscriber of [pool]; false when the slot is in use. */
    abstract fun allocate(pool: F): Boolean

    /** Frees the slot; gives the continuations of the subscribers to resume. */
    abstract fun release(pool: F): Array<Continuation<Unit>?>
}

/** A pool's subscriber count, as a state flow. */
class SubscriptionCountFlow private constructor(private val count: MutableStateFlow<Int>) : StateFlow<Int> by count {
    constructor(initial: Int) : this(MutableStateFlow(initial))

    fun increment(delta: Int) = count.update { it + delta }
}

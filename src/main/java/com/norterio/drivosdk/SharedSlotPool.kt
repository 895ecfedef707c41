/*
 * Hands out reusable slots from a growable array, keeping all bookkeeping under the pool's own
 * lock. allocateSlot claims the next slot that accepts allocation and freeSlot releases it. An
 * optional SubscriptionCountFlow, created on first request, tracks how many slots are in use.
 * Counter updates and continuation resumes run after the lock is released.
 */
package com.norterio.drivosdk

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal abstract class SharedSlotPool<S : SlotItem<*>> {

    private var slots: Array<S?>? = null // guarded by this
    private var nextIndex = 0 // guarded by this
    private var subscriberCount = 0 // guarded by this
    private var subscriptionCountFlow: SubscriptionCountFlow? = null // guarded by this

    protected abstract fun createSlotArray(): Array<S?>

    protected abstract fun createSlot(): S

    fun allocateSlot(): S {
        var slot: S
        var subscribers: SubscriptionCountFlow?
        synchronized(this) {
            val curSlots = slots
            val slotArray = when {
                curSlots == null -> createSlotArray().also { slots = it }
                // The array doubles once every slot is counted as in use: 2 slots with 2
                // subscribers become 4, with indices 2 and 3 null until filled.
                subscriberCount >= curSlots.size -> curSlots.copyOf(curSlots.size * 2).also {
                    slots = it
                }
                else -> curSlots
            }

            // Scanning resumes where the last allocation stopped and wraps to 0, creating missing
            // slots, until one accepts this pool.
            var index = nextIndex
            while (true) {
                val curSlot = slotArray[index]
                slot = when {
                    curSlot == null -> createSlot().also { slotArray[index] = it }
                    else -> curSlot
                }

                index++
                if (index >= slotArray.size) index = 0
                if ((slot as SlotItem<Any>).allocate(this)) break
            }

            nextIndex = index
            subscriberCount++
            subscribers = subscriptionCountFlow
        }

        subscribers?.increment(1)
        return slot
    }

    fun freeSlot(slot: S) {
        val subscribers: SubscriptionCountFlow?
        val resumes: Array<Continuation<Unit>?>
        synchronized(this) {
            subscriberCount--
            subscribers = subscriptionCountFlow
            // With no subscribers left, the next scan restarts at index 0.
            if (subscriberCount == 0) nextIndex = 0
            resumes = (slot as SlotItem<Any>).release(this)
        }

        // Continuations returned by release are resumed outside the lock.
        for (cont in resumes) cont?.resume(Unit)
        subscribers?.increment(-1)
    }

    public fun getSubscriptionCount(): SubscriptionCountFlow = synchronized(this) {
        subscriptionCountFlow ?: run {
            SubscriptionCountFlow(subscriberCount).also { subscriptionCountFlow = it }
        }
    }
}

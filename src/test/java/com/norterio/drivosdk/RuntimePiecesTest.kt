/*
 * Exercises internal runtime pieces against small hand-built fixtures. The pieces are slot-table
 * operations that count and move nodes and are checked with a recording applier, a float state
 * record, provided insets and a slot pool that grows. The tests also cover a spring spec, easings,
 * syncing an animated value, a marker and two continuations. Each test builds its own fixture; the
 * only shared member is the floats converter used by the spring test.
 */
package com.norterio.drivosdk

import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.VectorizedFiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.StateRecord
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class RuntimePiecesTest {
    /** Records the nodes that the applier is moved into and out of. */
    private class Recorder : AbstractApplier<Any?>("root") {
        /**
         * Only down and up are recorded, in call order; the insert, remove, move and clear
         * overrides do nothing because the tests check navigation only.
         */
        val moves = mutableListOf<String>()

        override fun down(node: Any?) {
            moves += "down $node"
            // Calling super keeps AbstractApplier's stack of current nodes in step, so a later up
            // returns to the node that was current before.
            super.down(node)
        }

        override fun up() {
            moves += "up"
            super.up()
        }

        override fun insertTopDown(index: Int, instance: Any?) {}
        override fun insertBottomUp(index: Int, instance: Any?) {}
        override fun remove(index: Int, count: Int) {}
        override fun move(from: Int, to: Int, count: Int) {}
        override fun onClear() {}
    }

    /** 0 G0 [1 node a [2 G2 [3 node b]], 4 G4 [5 node c, 6 node d], 7 G7 [8 node e [9 G9]]] */
    private fun table() = SlotTable(listOf(Group(1, null, listOf(
        Group(2, "a", listOf(Group(3, null, listOf(Group(4, "b"))))),
        Group(5, null, listOf(Group(6, "c"), Group(7, "d"))),
        Group(8, null, listOf(Group(9, "e", listOf(Group(10))))),
    ))))

    /**
     * Runs the insert-nodes operation with no int arguments and the object arguments [result
     * holder, anchor], then checks that the writer ended on the anchor's group. It returns the
     * index the operation stored in the holder.
     */
    private fun insertIndex(writer: SlotWriter, anchor: Int, applier: Recorder): Int {
        val index = IntHolder()
        // An empty RememberTracker, since inserting nodes is not expected to remember anything
        // here.
        InsertNodesOperation.DEFAULT.apply(OperationArgs(IntArray(0), arrayOf(index, writer.table.anchor(anchor))), applier, writer, object : RememberTracker {})
        assertEquals(anchor, writer.currentGroup)
        return index.value
    }

    @Test
    fun insertNodesCountsTheNodesBeforeTheAnchorInItsNearestNode() {
        val fromStart = Recorder()
        // After node a and group G4's two nodes; inside node e, where the count starts again.
        assertEquals(2, insertIndex(SlotWriter(table()), 6, fromStart))
        // Anchor 9 is group G9 inside node e, so the count restarts at 0 and the applier has to go
        // down into e.
        assertEquals(0, insertIndex(SlotWriter(table()), 9, fromStart))
        // Only the second run enters a node; reaching anchor 6 needs no applier move.
        assertEquals(listOf("down e"), fromStart.moves)

        // From inside node a, the writer first leaves it, and the applier goes up.
        val inside = Recorder().apply { down("a") }
        // The first startGroup enters G0 and the second enters node a, which matches the applier
        // already being down in a.
        val writer = SlotWriter(table()).apply { startGroup(); startGroup() }
        assertEquals(2, insertIndex(writer, 6, inside))
        assertEquals(listOf("down a", "up"), inside.moves)
        // The writer now stands at 6, and an anchor before it makes the operation throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { insertIndex(writer, 2, Recorder()) }
    }

    @Test
    fun anchorOperationsAttachAndMoveTheAnchoredGroup() {
        val table = table()
        val anchor = table.anchor(7)
        val composition = object : CompositionRef {}
        // Takes [anchor, composition] and records the composition on the anchor; the applier and
        // remember tracker are null.
        ComposeAnchorOperation.DEFAULT.execute(OperationArgs(IntArray(0), arrayOf(anchor, composition)), null, SlotWriter(table), null)
        assertSame(composition, anchor.composition)

        val into = SlotTable(listOf(Group(20), Group(21)))
        // skipGroup moves the writer past key 20, so the moved group lands between 20 and 21.
        val writer = SlotWriter(into).apply { skipGroup() }
        // Takes group G7 with its subtree (keys 8, 9 and 10) out of the source table and inserts
        // it at the writer.
        FromAnchorOperator.instance.execute(OperationArgs(IntArray(0), arrayOf(anchor, table)), null, writer, null)
        assertEquals(listOf(20, 8, 9, 10, 21), into.flat.map { it.key })
        assertEquals(1, into.anchorIndex(anchor))
        // Index 4 is key 21: after 20 and the three moved groups, the writer points just past what
        // it inserted.
        assertEquals(4, writer.currentGroup)
        // The anchor now resolves only in the target table, and the source shrinks from 10 groups
        // to 7.
        assertEquals(-1, table.anchorIndex(anchor))
        assertEquals(7, table.size)
    }

    @Test
    fun floatStateRecordCopiesAndCreates() {
        val record = FloatStateRecord(1.5f)
        // create returns a new record with the same value. assign copies the value of another
        // FloatStateRecord and throws ClassCastException for any other record type.
        val created = record.create() as FloatStateRecord
        assertNotSame(record, created)
        assertEquals(1.5f, created.value)
        created.assign(FloatStateRecord(3f))
        assertEquals(3f, created.value)
        assertThrows(ClassCastException::class.java) { created.assign(object : StateRecord() {
            override fun assign(value: StateRecord) {}
            override fun create() = this
        }) }
    }

    @Test
    fun providedInsetsAddThePaddingToTheConsumedInsets() {
        val density = Density(2f)
        val holder = ProvidedValueHolder(InsetValues(PaddingValues(top = 10.dp)))
        assertSame(WindowInsetLocals.consumedInsets, holder.key)
        // Before the locals are updated, the top inset is 0 even though 10dp of padding was given.
        assertEquals(0, (holder.value as InsetsValue).getTop(density))

        // The consumed insets from above add to the holder's own padding: top is 5dp + 10dp =
        // 15dp, which is 30px at density 2, and bottom is 1dp, which is 2px.
        holder.onLocalsUpdated { PaddingInsets(InsetValues(PaddingValues(top = 5.dp, bottom = 1.dp))) }
        val insets = holder.value as InsetsValue
        assertEquals(30, insets.getTop(density))
        assertEquals(2, insets.getBottom(density))
        // Equality still holds against a fresh holder with the same padding after the update.
        assertEquals(holder, ProvidedValueHolder(InsetValues(PaddingValues(top = 10.dp))))
    }

    /**
     * Test slot. allocate succeeds only while the slot has no owner and then takes the pool as
     * owner. release clears the owner and returns the waiting continuations while emptying the
     * list.
     */
    private class Slot : SlotItem<SharedSlotPool<*>>() {
        var owner: Any? = null
        val waiting = mutableListOf<Continuation<Unit>?>()

        override fun allocate(pool: SharedSlotPool<*>) = (owner == null).also { if (it) owner = pool }

        override fun release(pool: SharedSlotPool<*>) = waiting.toTypedArray<Continuation<Unit>?>().also { owner = null; waiting.clear() }
    }

    private class Pool : SharedSlotPool<Slot>() {
        /**
         * An initial array of 2 entries forces the pool to grow on the third allocation.
         */
        override fun createSlotArray() = arrayOfNulls<Slot>(2)
        override fun createSlot() = Slot()
    }

    @Test
    fun slotPoolAllocatesRoundRobinGrowsAndCountsItsSubscribers() {
        val pool = Pool()
        // The count is read once, before any allocation, and the same state object follows every
        // later change.
        val count = pool.getSubscriptionCount()
        val (first, second, third) = List(3) { pool.allocateSlot() }
        assertEquals(3, setOf(first, second, third).size)
        assertEquals(3, count.value)

        var resumed = false
        first.waiting += object : Continuation<Unit> {
            override val context: CoroutineContext = EmptyCoroutineContext
            override fun resumeWith(result: Result<Unit>) { resumed = true }
        }
        // Freeing resumes the continuations that release returned and lowers the count from 3 to
        // 2.
        pool.freeSlot(first)
        assertTrue(resumed)
        assertEquals(2, count.value)
        // The scan goes on from where it stopped, so the freed first slot is not the next one.
        assertNotSame(first, pool.allocateSlot())
        List(3) { pool.allocateSlot() }
        // 2 after the free, plus 1 for the allocation above, plus these 3, gives 6.
        assertEquals(6, count.value)
    }

    /**
     * Converts between untyped values and one-dimensional vectors; the cast allows only Float
     * values.
     */
    private val floats = TwoWayConverter<Any?, AnimationVector1D>({ AnimationVector(it as Float) }, { it.value })

    @Test
    fun springSettlesAtItsTarget() {
        @Suppress("UNCHECKED_CAST")
        val spring = SpringAnimationSpec(0.01f).vectorize(floats) as VectorizedFiniteAnimationSpec<AnimationVector1D>
        val (start, end, velocity) = listOf(AnimationVector(0f), AnimationVector(100f), AnimationVector(0f))
        val duration = spring.getDurationNanos(start, end, velocity)
        // The value at a quarter of the duration lies strictly between start and end.
        val halfway = spring.getValueFromNanos(duration / 4, start, end, velocity).value
        assertTrue(halfway > 0f && halfway < 100f)
        // At the full duration, the value is within 0.02 of the target 100.
        assertEquals(100f, spring.getValueFromNanos(duration, start, end, velocity).value, 0.02f)

        assertEquals(SpringAnimationSpec(1f, 1500f, 0.01f), SpringAnimationSpec(0.01f))
        assertEquals(SpringAnimationSpec(0.01f).hashCode(), SpringAnimationSpec(1f, 1500f, 0.01f).hashCode())
        assertNotEquals(SpringAnimationSpec(0.5f, 1500f, 0.01f), SpringAnimationSpec(0.01f))
        // A null argument gives a spec that differs from the 0.01f one.
        assertNotEquals(SpringAnimationSpec(null), SpringAnimationSpec(0.01f))
    }

    @Test
    fun easingsRunFromZeroToOneAlongTheirShapes() {
        for (easing in listOf(Easings.fastOutSlowInEasing, Easings.fastOutLinearInEasing, Easings.linearEasing)) {
            assertEquals(0f, easing.transform(0f), 0.001f)
            assertEquals(1f, easing.transform(1f), 0.001f)
        }
        // At the midpoint, fast-out-slow-in is already above 0.7, fast-out-linear-in is still
        // below 0.4 and linear is exactly 0.5.
        assertTrue(Easings.fastOutSlowInEasing.transform(0.5f) > 0.7f)
        assertTrue(Easings.fastOutLinearInEasing.transform(0.5f) < 0.4f)
        assertEquals(0.5f, Easings.linearEasing.transform(0.5f))
    }

    @Test
    fun syncValueAnimatesToANewKeyAndCallsBack() = runBlocking(TestFrames) {
        val value = AnimatedValue(0f)
        val called = mutableListOf<Any?>()
        val settings = mutableStateOf<Any?>(tween<Float>(100))
        val callback = mutableStateOf<Any?>({ it: Any? -> called += it })
        // The first sync to a new key animates to 10 with the tween and calls the callback once
        // with the value it reached.
        syncValue(10f, value, settings, callback)
        assertEquals(10f, value.currentValue())
        assertEquals(listOf<Any?>(10f), called)

        // Syncing the same key again does not call back again.
        syncValue(10f, value, settings, callback)
        assertEquals(1, called.size)
        // A null callback still moves the target to the new key.
        syncValue(20f, value, settings, mutableStateOf(null))
        assertEquals(20f, value.target.value)
    }

    @Test
    fun markerAndFramesServeTheirCallers() {
        // A new SingletonMarker equals INSTANCE and has the same hash, but another MarkerBase
        // subclass is not equal to it.
        assertEquals(SingletonMarker.INSTANCE, SingletonMarker())
        assertEquals(SingletonMarker.INSTANCE.hashCode(), SingletonMarker().hashCode())
        assertFalse(SingletonMarker.INSTANCE.equals(object : MarkerBase() {}))

        val completion = object : Continuation<Any?> {
            override val context: CoroutineContext = EmptyCoroutineContext
            override fun resumeWith(result: Result<Any?>) {}
        }
        // StateContinuation stores the argument of invokeSuspend as its result, returns the
        // lambda's value and leaves its label negative.
        val state = StateContinuation({ "state" }, completion)
        assertEquals("state", state.invokeSuspend("result"))
        assertEquals("result", state.result)
        assertTrue(state.label < 0)
        // OwnerContinuation also returns the lambda's value, but its result stays null.
        val owner = OwnerContinuation({ "owner" }, completion)
        assertEquals("owner", owner.invokeSuspend(null))
        assertNull(owner.result)
    }
}

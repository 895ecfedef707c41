/*
 * Exercises background-work pieces under Robolectric: cancelling a chain of dependent work through
 * a WorkRunnable, posting a reschedule after work finishes, the specs a database factory hands
 * out, dispatch onto default worker threads, a suspending wait on a Bus, and the equality and
 * string rules of small coroutine state and wrapper types. Each test builds its own state, either
 * from a WorkManagerImpl on the configured TestHost or from plain objects. The two recording
 * classes capture what the code under test hands them, so the assertions read results back only
 * after the calls return.
 */
package com.norterio.drivosdk

import androidx.work.Operation
import androidx.work.WorkInfo.State
import androidx.work.impl.Scheduler
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.model.Dependency
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.model.WorkSpec
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

@RunWith(RobolectricTestRunner::class)
class BackgroundPiecesTest {
    /** A scheduler that records the work that it is given and told to cancel. */
    private class Recording : Scheduler {
        /**
         * Ids in the order schedule received them; several specs from one vararg call are appended
         * one by one.
         */
        val scheduled = mutableListOf<String>()
        /**
         * Ids passed to cancel, in call order, so a test can check both which work and how many
         * times.
         */
        val cancelled = mutableListOf<String>()
        override fun schedule(vararg workSpecs: WorkSpec) = workSpecs.forEach { scheduled += it.id }
        override fun cancel(workSpecId: String) {
            cancelled += workSpecId
        }
        override fun hasLimitedSchedulingSlots() = false
    }

    /** An error callback that records the errors that reach it. */
    private class Errors : ErrorCallback {
        /**
         * Every cause passed to onError, in arrival order.
         */
        val seen = mutableListOf<Throwable>()
        /**
         * All instances share the one companion KEY, so a lookup by Errors.KEY finds whichever
         * Errors sits in a context.
         */
        override val key get() = KEY
        override fun onError(context: ExecutionContext, cause: Throwable) {
            seen += cause
        }
        /**
         * Lookup, combining and key removal go through ContextOps with this as the element.
         */
        override fun get(key: ContextKey) = ContextOps.get(this, key)
        /**
         * A single element folds in one step, returning operation(initial, this).
         */
        override fun fold(initial: Any?, operation: (Any?, ContextElement) -> Any?) = operation.invoke(initial, this)
        override fun plus(context: ExecutionContext) = ContextOps.plus(this, context)
        override fun minusKey(key: ContextKey) = ContextOps.minusKey(this, key)

        companion object {
            val KEY = ContextKey()
        }
    }

    @Test
    fun cancellingWorkCancelsItsChainAndSetsTheOperation() {
        val manager = WorkManagerImpl.getInstance(TestHost.configure())
        val db = manager.workDatabase
        // Inserts a spec with the given state and, when after is set, a Dependency of id on after.
        fun spec(id: String, state: State, after: String? = null) {
            db.workSpecDao().insertWorkSpec(WorkSpec(id, "Worker").also { it.state = state })
            if (after != null) db.dependencyDao().insertDependency(Dependency(id, after))
        }
        // The graph is a running a, with b and d waiting on a, c on b and e on d; c has already
        // succeeded and d has already failed.
        spec("a", State.RUNNING)
        spec("b", State.BLOCKED, after = "a")
        spec("c", State.SUCCEEDED, after = "b")
        spec("d", State.FAILED, after = "a")
        spec("e", State.BLOCKED, after = "d")
        val scheduler = Recording()
        val processor = WorkProcessor()
        // A live wrapper for a is registered in the processor so cancelling the chain has a
        // running worker to stop.
        val running = WorkerWrapper.Builder(
            manager.applicationContext, manager.configuration, manager.workTaskExecutor, manager.processor, db,
            db.workSpecDao().getWorkSpec("a")!!, emptyList(),
        ).build()
        processor.workers["a"] = running
        val handle = WorkManagerHandle(db, processor, listOf(scheduler))
        // WorkRunnable completes its future with Operation.SUCCESS when execute returns, or with
        // the thrown exception, as the two halves of this test check.
        val cancel = object : WorkRunnable() {
            override fun execute() = cancelWorkChain(handle, "a")
        }

        // run is called directly on the test thread, and the checks that follow read its results
        // at once.
        cancel.run()
        // Succeeded and failed entries stay; the walk goes on through them to their dependents.
        assertEquals(listOf(State.CANCELLED, State.CANCELLED, State.SUCCEEDED, State.FAILED, State.CANCELLED), "abcde".map { db.workSpecDao().getState("$it") })
        // Only a is stopped in the processor, because it is the only registered worker, while the
        // database still cancels the whole chain.
        assertEquals(setOf("a"), processor.cancelledIds)
        assertTrue(processor.workers.isEmpty())
        // The stopped wrapper's future resolves to false within one second.
        assertEquals(false, running.future.get(1, TimeUnit.SECONDS))
        assertEquals(listOf("a"), scheduler.cancelled)
        assertSame(Operation.SUCCESS, cancel.future.result.get())

        // An execute that throws makes the operation's result future fail, with the thrown
        // exception as the cause of the ExecutionException.
        val failing = object : WorkRunnable() {
            override fun execute() = throw IllegalStateException("no database")
        }
        failing.run()
        val failure = assertThrows(ExecutionException::class.java) { failing.future.result.get() }
        assertEquals("no database", failure.cause!!.message)
    }

    @Test
    fun executedWorkIsRescheduledAndTheFactoryGivesItsParts() {
        val manager = WorkManagerImpl.getInstance(TestHost.configure())
        manager.workDatabase.workSpecDao().insertWorkSpec(WorkSpec("e", "Worker"))
        val scheduler = Recording()
        val posted = mutableListOf<Runnable>()
        // onExecuted for e with false only posts a Runnable to the given executor; the test
        // collects it instead of running it.
        ExecutionScheduler({ posted += it }, listOf(scheduler), manager.configuration, manager.workDatabase)
            .onExecuted(WorkGenerationalId("e", 0), false)
        // Nothing reaches the scheduler before the posted task runs.
        assertTrue(scheduler.cancelled.isEmpty())
        // Running the single posted task both cancels e on the scheduler and schedules it again.
        posted.single().run()
        assertEquals(listOf("e"), scheduler.cancelled)
        assertTrue("e" in scheduler.scheduled)

        val context = object : FactoryContext {}
        val factory = WorkerDatabaseFactory(16)
        // The first spec is a BasicSchedulerSpec; the second is a ContextSchedulerSpec holding the
        // very context object passed in.
        val schedulers = factory.createSchedulers(context)
        assertTrue(schedulers[0] is BasicSchedulerSpec)
        assertSame(context, (schedulers[1] as ContextSchedulerSpec).context)
        // Exactly one migration is created, and it starts at version 1.
        assertEquals(1, (factory.createMigrations().single() as MigrationSpec).startVersion)
    }

    @Test
    fun schedulerDispatcherRunsBlocksOnTheDefaultWorkers() {
        // A blocking queue lets the test wait up to five seconds for each of the two dispatched
        // blocks.
        val threads = LinkedBlockingQueue<String>()
        // Both dispatch and dispatchYield must run their block on a thread named like the kotlinx
        // Dispatchers.Default workers.
        SchedulerDispatcher.INSTANCE.dispatch(Errors()) { threads += Thread.currentThread().name }
        SchedulerDispatcher.INSTANCE.dispatchYield(Errors()) { threads += Thread.currentThread().name }
        repeat(2) { assertTrue(threads.poll(5, TimeUnit.SECONDS)!!.startsWith("DefaultDispatcher-worker")) }
        assertEquals("WM-StorageNotLowTracker", StorageNotLowTracker.TAG)
    }

    @Test
    fun channelReceiveContinuationHandsTheNextTripIdToItsCaller() = runBlocking {
        val bus = Bus()
        // UNDISPATCHED on Unconfined runs the block at once on this thread up to its first
        // suspension, so awaitNext is already waiting when the test goes on.
        val next = async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            // suspendCoroutineUninterceptedOrReturn hands the raw continuation to awaitNext;
            // returning COROUTINE_SUSPENDED parks it, while any other value would complete the
            // call at once.
            suspendCoroutineUninterceptedOrReturn<Any?> { Bus.awaitNext(bus, null, it) }
        }
        // Still not complete after yielding, which shows awaitNext suspended rather than returning
        // a value straight away.
        yield()
        assertFalse(next.isCompleted)
        // update resumes the parked continuation with the new trip id, which await then returns.
        bus.update("trip-7")
        assertEquals("trip-7", next.await())
    }

    @Test
    fun coroutineStatesAndWrappersKeepTheirRules() {
        assertEquals("Active", ActiveState.INSTANCE.toString())
        val cause = IllegalStateException("gone")
        // ClosedWithError compares by cause, hashes a null cause to 0 and prints the cause inside
        // Closed(...).
        assertEquals(ClosedWithError(cause), ClosedWithError(cause))
        assertNotEquals(ClosedWithError(cause), ClosedWithError(null))
        assertEquals(0, ClosedWithError(null).hashCode())
        assertEquals("Closed($cause)", ClosedWithError(cause).toString())

        val callback = ResultCallback { _, _ -> }
        assertEquals("WaiterEB($callback)", WaiterWrapper(callback).toString())
        assertEquals("value", SingleValueWrapper(object : WrappedValue { override fun toString() = "value" }).toString())
        // A null value is accepted at construction and only fails with NullPointerException once
        // toString is called.
        assertThrows(NullPointerException::class.java) { SingleValueWrapper(null).toString() }

        // Links are plain mutable fields, so the test wires both directions by hand and reads prev
        // back through next.
        val first = QueueNode()
        val second = QueueNode()
        first.next = second
        second.prev = first
        assertSame(first, (first.next as QueueNode).prev)

        val parent = Job()
        // childCancelled cancels the parent Job and reports true, and the test checks that the
        // parent really is cancelled.
        val child = object : ChildHandle {
            override fun childCancelled(cause: Throwable) = parent.cancel().let { true }
            override fun getParent() = parent
            override fun dispose() {}
        }
        assertTrue(child.childCancelled(cause))
        assertTrue(child.parent.isCancelled)

        val errors = Errors()
        // Adding the element to itself must still let a lookup by KEY find it, and onError must
        // record the cause exactly once.
        val context = errors.plus(errors)
        (context.get(Errors.KEY) as ErrorCallback).onError(context, cause)
        assertEquals(listOf<Throwable>(cause), errors.seen)
    }
}

package com.norterio.drivosdk

import android.annotation.SuppressLint
import androidx.room.SharedSQLiteStatement
import androidx.work.Configuration
import androidx.work.Logger
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.model.WorkGenerationalId

// WorkManager's parts under the names that the compiled work classes use; each hands on to the
// served WorkManager and Room.

/** The parts of WorkManager that cancelling work goes through. */
class WorkManagerHandle(
    @JvmField val database: WorkDatabase,
    @JvmField val processor: WorkProcessor,
    @JvmField val schedulers: List<Scheduler>,
)

/** WorkManager's processor of running work: the workers by work id and the ids cancelled, under [lock]. */
@SuppressLint("RestrictedApi")
class WorkProcessor {
    @JvmField
    val lock = Any()

    @JvmField
    val cancelledIds = HashSet<String>()

    @JvmField
    val workers = HashMap<String, WorkerWrapper>()

    /** Takes the worker of [id] out of the running ones. */
    fun cleanUpWorker(id: String): WorkerWrapper? = workers.remove(id)

    companion object {
        @JvmField
        val TAG = Logger.tagWithPrefix("Processor")

        /** Interrupts [worker] for [reason]; false when no worker runs [id]. */
        @JvmStatic
        fun interrupt(id: String, worker: WorkerWrapper?, reason: Int): Boolean {
            if (worker == null) {
                Logger.get().debug(TAG, "No worker runs $id")
                return false
            }
            worker.interrupt(reason)
            Logger.get().debug(TAG, "Interrupted the worker of $id")
            return true
        }
    }
}

/** The work spec table's state of a work and the statement that marks a work cancelled. */
class WorkSpecStore(@JvmField val database: WorkDatabase) {
    @JvmField
    val cancelStatement: SharedSQLiteStatement = object : SharedSQLiteStatement(database) {
        override fun createQuery() = "UPDATE workspec SET stop_reason = CASE WHEN state=1 THEN 1 ELSE -256 END, state=5 WHERE id=?"
    }

    /** The state of [id] counted from 1 (1 enqueued, 2 running, 3 succeeded, 4 failed, 5 blocked, 6 cancelled), -1 for none. */
    fun getState(id: String?): Int =
        database.query("SELECT state FROM workspec WHERE id=?", arrayOf(id)).use { if (it.moveToFirst()) it.getInt(0) + 1 else -1 }
}

/** After a work ran: cancels it in [schedulers] and schedules the work that is due now. */
@SuppressLint("RestrictedApi")
class RescheduleTask(
    private val schedulers: List<Scheduler>,
    private val workId: WorkGenerationalId,
    private val configuration: Configuration,
    private val database: WorkDatabase,
    @Suppress("UNUSED_PARAMETER") kind: Int,
) : Runnable {
    override fun run() {
        for (scheduler in schedulers) scheduler.cancel(workId.workSpecId)
        Schedulers.schedule(configuration, database, schedulers)
    }
}

/** Makes the work database's parts for schema [version]: its schedulers and its migrations. */
abstract class FactoryBase(@JvmField val version: Int) {
    abstract fun createSchedulers(context: FactoryContext): List<*>

    abstract fun createMigrations(): List<*>
}

/** What the schedulers are made against. */
interface FactoryContext

/** A scheduler of the database's work. */
interface SchedulerSpec

/** The scheduler that needs nothing from the app. */
class BasicSchedulerSpec : SchedulerSpec

/** The scheduler made against the app's [context]. */
class ContextSchedulerSpec(@JvmField val context: FactoryContext) : SchedulerSpec

/** The migration of the database from [startVersion] to the next version. */
class MigrationSpec(@JvmField val startVersion: Int)

/** Runs blocks that a coroutine dispatches, with the context that it runs in. */
abstract class DispatcherBase {
    abstract fun dispatch(context: ExecutionContext, block: Runnable)

    abstract fun dispatchYield(context: ExecutionContext, block: Runnable)
}

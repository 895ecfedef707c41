/*
 * Stand-in: Play services' internal API call, task and call tracker classes, which no served API
 * exposes under these names: the API call that a client connection runs (ApiCall, ClientConnection),
 * the task call with its remote call (TaskCall, CallSource, RemoteCall, StatusMapper), the task and
 * its completion (TaskCompletion, TaskState, CompletionListener, CompletionAdapter) and the call
 * tracker with its pending calls (CallTracker).
 */
package com.norterio.drivosdk

import android.os.RemoteException
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor

/** A call that a [ClientConnection] runs against its client, in the given mode. */
abstract class ApiCall(@Suppress("UNUSED_PARAMETER") mode: Int) {
    abstract fun shouldAutoResolveMissingFeatures(connection: ClientConnection): Boolean

    abstract fun getRequiredFeatures(connection: ClientConnection): Array<Feature>?

    abstract fun failWithStatus(status: Status)

    abstract fun failWithException(runtimeException: RuntimeException)

    abstract fun run(connection: ClientConnection)

    abstract fun register(tracker: CallTracker, z: Boolean)

    companion object {
        /** A remote error as a [CommonStatusCodes.REMOTE_EXCEPTION] status with the error's message. */
        @JvmStatic
        fun statusFromRemoteException(e: RemoteException): Status =
            Status(CommonStatusCodes.REMOTE_EXCEPTION, e.message)
    }
}

/** A connection to a service's [client]. */
class ClientConnection(@JvmField val client: Any?)

/** What a task call runs: its [remoteCall], a [RemoteCall]. */
class CallSource(@JvmField val remoteCall: Any)

/** A call into a task: the features it needs and where its remote call comes from. */
class TaskCall(
    @JvmField val features: Array<Feature>?,
    @JvmField val autoResolveMissingFeatures: Boolean,
    @JvmField val source: CallSource,
)

/** A remote call that answers into a [TaskCompletion]. */
fun interface RemoteCall {
    @Throws(RemoteException::class)
    fun accept(client: Any?, completion: TaskCompletion)
}

/** Maps a failed status to an exception; the calls here only require one to be given. */
interface StatusMapper

/** A task: its result or exception once complete, and the listeners waiting for that. */
class TaskState {
    @JvmField
    val listeners = ConcurrentLinkedQueue<CompletionListener>()

    @Volatile
    var isComplete = false
        private set
    var result: Any? = null
        private set
    var exception: Exception? = null
        private set

    internal fun complete(result: Any?, exception: Exception?) {
        this.result = result
        this.exception = exception
        isComplete = true
        flushListeners()
    }

    /** Runs each waiting listener once, if the task is complete. */
    fun flushListeners() {
        if (!isComplete) return
        while (true) {
            (listeners.poll() ?: return).onComplete()
        }
    }
}

/** Completes its [task]. */
class TaskCompletion {
    @JvmField
    val task = TaskState()

    fun setResult(result: Any?) = task.complete(result, null)

    fun setException(exception: Exception) = task.complete(null, exception)
}

/** Runs [adapter] on [executor] when the task completes. */
class CompletionListener(private val executor: Executor, private val adapter: CompletionAdapter) {
    fun onComplete() = executor.execute { adapter.onComplete() }
}

/**
 * A completion listener of several kinds merged into one class; kind 16, the one built here,
 * removes [completion] from the [tracker]'s pending calls.
 */
class CompletionAdapter(
    @Suppress("UNUSED_PARAMETER") kind: Int,
    private val tracker: CallTracker,
    private val completion: TaskCompletion,
    @Suppress("UNUSED_PARAMETER") z: Boolean,
) {
    fun onComplete() {
        tracker.pendingCalls.remove(completion)
    }
}

/** Tracks the calls whose tasks are still pending. */
class CallTracker {
    @JvmField
    val pendingCalls: MutableMap<TaskCompletion, Boolean> = ConcurrentHashMap()
}

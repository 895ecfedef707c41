@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalCoroutinesApi::class, ExperimentalFoundationApi::class)

package com.norterio.drivosdk

import android.content.Context
import androidx.compose.foundation.AndroidEdgeEffectOverscrollEffect
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.NoOpOverscrollEffect
import androidx.compose.foundation.OverscrollConfiguration
import androidx.compose.foundation.OverscrollEffect
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.scheduling.BlockingContext
import kotlinx.coroutines.scheduling.DefaultScheduler
import kotlinx.coroutines.scheduling.NonBlockingContext
import kotlin.coroutines.Continuation

// Library classes that the compiled helpers use and their libraries keep internal: this file
// reaches them past that visibility, as the libraries' own inline functions do.

/** kotlinx's cancellable continuation, with the two steps that suspendCancellableCoroutine runs. */
class CancellableResumer<T> private constructor(private val impl: CancellableContinuationImpl<T>) : CancellableContinuation<T> by impl {
    constructor(mode: Int, delegate: Continuation<T>) : this(CancellableContinuationImpl(delegate, mode))

    fun getResult(): Any? = impl.getResult()
}

/** Foundation's overscroll effect of edge effects, for a context and its overscroll configuration. */
class EdgeEffectOverscroll(context: Context, configuration: OverscrollConfiguration) :
    OverscrollEffect by AndroidEdgeEffectOverscrollEffect(context, configuration)

/** Foundation's overscroll effect that does nothing. */
object NoOpOverscroll : OverscrollEffect by NoOpOverscrollEffect

/** The coroutine library's default dispatcher, with the scheduler that runs its tasks. */
object DispatcherProvider {
    @JvmField
    val defaultDispatcher = DefaultDispatcher(TaskScheduler())
}

class DefaultDispatcher(@JvmField val scheduler: TaskScheduler)

/** The default dispatcher's worker pool: runs a block as a blocking or non-blocking task, at the tail of the queue or not. */
class TaskScheduler {
    fun dispatchTask(block: Runnable, context: TaskContext, tailDispatch: Boolean) =
        DefaultScheduler.dispatchWithContext(block, if (context.blocking) BlockingContext else NonBlockingContext, tailDispatch)
}

/** The task modes that blocks are dispatched with. */
object TaskContextDefaults {
    @JvmField
    val nonBlocking = TaskContext(false)
}

/** A frame's raw result: its value, or the failure that kotlin's failure holder carries, thrown. */
fun rawResultOrThrow(result: Any?): Any? = Result<Any?>(result).getOrThrow()

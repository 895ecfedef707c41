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
import kotlin.coroutines.Continuation

// Library classes that the compiled helpers use and their libraries keep internal: this file
// reaches them past that visibility, as the libraries' own inline functions do.

/** kotlinx's cancellable continuation, with the two steps that suspendCancellableCoroutine runs. */
class CancellableResumer<T> private constructor(private val impl: CancellableContinuationImpl<T>) : CancellableContinuation<T> by impl {
    constructor(mode: Int, delegate: Continuation<T>) : this(CancellableContinuationImpl(delegate, mode))

    fun getResult(): Any? = impl.getResult()
}

/** Foundation's overscroll effect of edge effects, for a context and its overscroll configuration. */
class ContextRegistryHandle(context: Context, configuration: OverscrollConfiguration) :
    OverscrollEffect by AndroidEdgeEffectOverscrollEffect(context, configuration)

/** Foundation's overscroll effect that does nothing. */
object EmptyRegistryHandle : OverscrollEffect by NoOpOverscrollEffect

/*
 * Adapts a DensityOwner into a pointer-input scope that is also a continuation. Density and size
 * conversions go to the owner. awaitPointerEvent parks the caller by storing its continuation and
 * the requested pass, for code elsewhere to resume. withTimeout starts a TimeoutBlock in the
 * owner's coroutine scope next to the caller's block and cancels it once the block ends;
 * withTimeoutOrNull maps PointerTimeoutException to null. When this object is resumed, it first
 * unregisters from the owner's pointerHandlers and then passes the result to the wrapped delegate.
 */
package com.norterio.drivosdk

import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class TimeoutDensityScope(
    val owner: DensityOwner,
    val delegate: CancellableContinuation<Any?>
) : DensityScope, Continuation<Any?> {
    val densityDelegate: DensityOwner = owner
    var awaitPass: PointerEventPass = PointerEventPass.Main
    /**
     * This is null until the first awaitPointerEvent call, and it holds only the most recent
     * waiter.
     */
    var continuation: CancellableContinuation<PointerEvent>? = null

    /**
     * Suspends until the stored continuation is resumed elsewhere. The pass is recorded before
     * that happens.
     */
    suspend fun awaitPointerEvent(pass: PointerEventPass): PointerEvent {
        return suspendCancellableCoroutine<PointerEvent> { c ->
            awaitPass = pass
            continuation = c
        }
    }

    fun getExtendedTouchPadding(): Long {
        val touchSize = owner.toSize(NodeLookup.requireNode(owner).settings.minimumTouchSize())
        // The bounds pack the width as an int in the upper 32 bits and the height in the lower 32
        // bits. For example, a 48x48 touch size on 40x60 bounds gives padding of 4 horizontally
        // and 0 vertically.
        val bounds = owner.boundsSize
        // Half of the amount by which the minimum touch size exceeds the bounds, per axis.
        return SizePacking.pack(
            maxOf(0.0f, SizeMath.width(touchSize) - (bounds shr 32).toInt()) / 2.0f,
            maxOf(0.0f, SizeMath.height(touchSize) - (bounds and 0xffffffffL).toInt()) / 2.0f
        )
    }

    val configuration: TouchSettings
        get() = NodeLookup.requireNode(owner).settings

    override fun toSp(sp: Float): Long {
        return densityDelegate.toSp(sp)
    }

    override fun toDpSize(size: Long): Long {
        return densityDelegate.toDpSize(size)
    }

    override fun toPx(px: Float): Float {
        return px * densityDelegate.density
    }

    override fun roundToPx(px: Float): Int {
        return densityDelegate.roundToPx(px)
    }

    override fun toDpFromSp(sp: Long): Float {
        return densityDelegate.toDpFromSp(sp)
    }

    override fun getDensity(): Float {
        return densityDelegate.density
    }

    override fun toSize(size: Long): Long {
        return densityDelegate.toSize(size)
    }

    override fun toPxFromSp(sp: Long): Float {
        return densityDelegate.toPxFromSp(sp)
    }

    override fun toDpFromInt(px: Int): Float {
        return densityDelegate.toDpFromInt(px)
    }

    override fun toDp(dp: Float): Float {
        return dp / densityDelegate.density
    }

    override fun getFontScale(): Float {
        return densityDelegate.fontScale
    }

    override fun toSpSize(size: Float): Long {
        return densityDelegate.toSpSize(size)
    }

    /**
     * An empty context is reported for this object when it is used as a continuation.
     */
    override val context: CoroutineContext
        get() = EmptyCoroutineContext

    suspend fun <T> withTimeout(timeMillis: Long, block: suspend DensityScope.() -> T): T {
        // A non-positive timeout fails the pending wait at once.
        if (timeMillis <= 0L) {
            // With no pending wait, the safe call does nothing, and the block below still runs.
            continuation?.resumeWith(Result.failure(PointerTimeoutException(timeMillis)))
        }
        val job = CoroutineLauncher.launch(owner.coroutineScope(), null, null, TimeoutBlock(timeMillis, null, this), 3)
        try {
            return block(this)
        } finally {
            // The timer is cancelled whether the block returns or throws, so it cannot fire after
            // withTimeout has finished.
            job.cancel(CancelTimeoutSignal.instance)
        }
    }

    suspend fun <T> withTimeoutOrNull(timeMillis: Long, block: suspend DensityScope.() -> T): T? =
        try {
            withTimeout(timeMillis, block)
        } catch (e: PointerTimeoutException) {
            // Only the timeout is turned into null; any other exception still propagates.
            null
        }

    override fun resumeWith(result: Result<Any?>) {
        // The lock is the handler collection itself. Removal happens before the delegate resumes,
        // so this scope is no longer registered when the waiting code continues.
        synchronized(owner.pointerHandlers) {
            owner.pointerHandlers.remove(this)
        }
        delegate.resumeWith(result)
    }
}

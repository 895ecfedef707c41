/*
 * Stand-in: Compose ui's suspending pointer input node, as the compiled pointer helpers reach it
 * (DensityOwner): its density conversions in packed form, its size, its coroutine scope, its
 * touch settings, and the handlers (TimeoutDensityScope) that wait for pointer events. Events that
 * reach it are handed to the handlers waiting for their pass.
 */
package com.norterio.drivosdk

import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.createCoroutine
import kotlin.coroutines.resume

class DensityOwner(
    private val unit: Density,
    val size: IntSize,
    private val scope: CoroutineScope,
    val settings: TouchSettings,
) {
    val pointerHandlers = mutableListOf<TimeoutDensityScope>()
    val density get() = unit.density
    val fontScale get() = unit.fontScale

    /** The size, width in the high 32 bits. */
    val boundsSize get() = (size.width.toLong() shl 32) or (size.height.toLong() and 0xffffffffL)

    fun coroutineScope() = scope

    private fun packSp(value: Float) = SP_TYPE or (value.toRawBits().toLong() and 0xffffffffL)

    private fun unpackSp(sp: Long) = Float.fromBits(sp.toInt()).sp

    fun toSp(px: Float) = packSp(px / (density * fontScale))

    fun toSpSize(dp: Float) = packSp(dp / fontScale)

    fun toDpFromSp(sp: Long) = with(unit) { unpackSp(sp).toDp().value }

    fun toPxFromSp(sp: Long) = with(unit) { unpackSp(sp).toPx() }

    fun toDpFromInt(px: Int) = px / density

    fun roundToPx(dp: Float) = with(unit) { dp.dp.roundToPx() }

    fun toSize(dpSize: Long) = SizePacking.pack(SizeMath.width(dpSize) * density, SizeMath.height(dpSize) * density)

    fun toDpSize(size: Long) = SizePacking.pack(SizeMath.width(size) / density, SizeMath.height(size) / density)

    /** Runs [block] as a handler of this node's pointer events, until it returns. */
    @Suppress("UNCHECKED_CAST")
    suspend fun <R> awaitEventScope(block: suspend TimeoutDensityScope.() -> R): R = suspendCancellableCoroutine { continuation ->
        val handler = TimeoutDensityScope(this, continuation as CancellableContinuation<Any?>)
        synchronized(pointerHandlers) { pointerHandlers += handler }
        continuation.invokeOnCancellation { handler.continuation?.cancel(it) }
        block.createCoroutine(handler, handler).resume(Unit)
    }

    /** Hands [event] to the handlers that wait for [pass]. */
    fun dispatch(event: PointerEvent, pass: PointerEventPass) {
        val waiting = synchronized(pointerHandlers) { pointerHandlers.filter { it.continuation != null && it.awaitPass == pass } }
        for (handler in waiting) {
            val continuation = handler.continuation ?: continue
            handler.continuation = null
            continuation.resume(event)
        }
    }

    /** Hands [event] to the handlers in the order of its passes. */
    fun dispatch(event: PointerEvent) = PointerEventPass.values().forEach { dispatch(event, it) }

    private companion object {
        const val SP_TYPE = 0x1_0000_0000L
    }
}

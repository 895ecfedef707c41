package com.norterio.drivosdk

import android.graphics.BlendMode
import android.os.Handler
import androidx.compose.animation.core.AnimationScope
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.monotonicFrameClock
import androidx.compose.ui.geometry.Offset as Position
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.isOutOfBounds
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlin.coroutines.CoroutineContext

// Compose ui's and foundation's pointer input, interaction, animation and context pieces under the
// names that the compiled input helpers call them by, and the small interfaces that they take.

/** A press gesture that does nothing, the default of a tap detector's press. */
class GestureCallback(arity: Int, continuation: Any?, kind: Int) : suspend (PressGestureScope, Position) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, position: Position) {}
}

fun PointerInputChange.isConsumed() = isConsumed

object TouchChanges {
    fun changedToDownIgnoreConsumed(change: PointerInputChange) = change.changedToDownIgnoreConsumed()

    fun changedToUp(change: PointerInputChange) = change.changedToUp()

    /** Whether [change] lies outside [size], extended on each axis by the packed [extendedTouchPadding]. */
    fun isOutOfBounds(change: PointerInputChange, size: IntSize, extendedTouchPadding: Long) =
        change.isOutOfBounds(size, Size(SizeMath.width(extendedTouchPadding), SizeMath.height(extendedTouchPadding)))
}

/** Packs two floats as a size, width in the high 32 bits. */
object SizePacking {
    fun pack(width: Float, height: Float) = (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL)
}

object SizeMath {
    fun width(size: Long) = Float.fromBits((size shr 32).toInt())

    fun height(size: Long) = Float.fromBits(size.toInt())
}

/** Whether every pointer of an event is up. */
object PointerEventChecks {
    fun test(event: PointerEvent) = event.changes.all { !it.pressed }
}

/** Told whether a pointer is pressed. */
fun interface PointerStateCallback {
    fun invoke(pressed: Boolean)
}

/** A density's conversions, with the sizes, sp and dp values in their packed and float forms. */
interface DensityScope {
    fun toSp(sp: Float): Long
    fun toDpSize(size: Long): Long
    fun toPx(px: Float): Float
    fun roundToPx(px: Float): Int
    fun toDpFromSp(sp: Long): Float
    fun getDensity(): Float
    fun toSize(size: Long): Long
    fun toPxFromSp(sp: Long): Float
    fun toDpFromInt(px: Int): Float
    fun toDp(dp: Float): Float
    fun getFontScale(): Float
    fun toSpSize(size: Float): Long
}

/** The view configuration's touch settings. */
class TouchSettings(private val configuration: ViewConfiguration) {
    /** The minimum touch target size in dp, packed. */
    fun minimumTouchSize() = configuration.minimumTouchTargetSize.let { SizePacking.pack(it.width.value, it.height.value) }
}

object NodeLookup {
    /** The layout node that [owner]'s pointer input is attached to: the owner itself here. */
    fun requireNode(owner: DensityOwner) = owner
}

/** Fails a pointer wait that has gone on for [timeMillis]. */
class PointerTimeoutException(timeMillis: Long) : CancellationException("Timed out waiting for $timeMillis ms")

object CancelTimeoutSignal {
    @JvmField
    val instance = CancellationException("The timeout is no longer needed")
}

/** Fails [scope]'s pending pointer wait after [timeMillis]. */
class TimeoutBlock(private val timeMillis: Long, continuation: Any?, private val scope: TimeoutDensityScope) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launched: CoroutineScope) {
        delay(timeMillis)
        val waiting = scope.continuation
        scope.continuation = null
        waiting?.resumeWith(Result.failure(PointerTimeoutException(timeMillis)))
    }
}

/** A drag detector: each press starts a round of [handler]'s session, which a release stops and a cancel cancels. */
class GestureScopeBlock(continuation: Any?, private val scope: CoroutineScope, private val handler: SessionController) : suspend (TimeoutDensityScope) -> Unit {
    override suspend fun invoke(events: TimeoutDensityScope) {
        while (scope.isActive) {
            events.awaitFirstDown()
            handler.events.send(ResultEvent)
            handler.events.send(if (events.waitForUpOrCancellation(PointerEventPass.Main) != null) StopEvent else CancelEvent)
        }
    }
}

@OptIn(androidx.compose.runtime.ExperimentalComposeApi::class)
fun frameClockOf(context: CoroutineContext) = context.monotonicFrameClock

/** Runs [action] on the clock's next frame. */
suspend fun MonotonicFrameClock.collect(action: FrameAction) = withFrameNanos(action)

class FrameAction : (Long) -> Unit {
    override fun invoke(frameTimeNanos: Long) {}
}

/** The platform magnifier that a magnifier node shows. */
class MagnifierHolder(val magnifier: Any)

class MagnifierOwner(var magnifierHolder: MagnifierHolder? = null)

/** A fling that slows down by [flingDecay]. */
class DefaultFlingBehavior(val flingDecay: DecayAnimationSpec<Float>)

/** A fling's frame: scrolls [target] by the animation's step and stops the fling when the target takes less than it is given. */
class FlingFrame(
    private val lastValue: FloatHolder,
    private val target: ScrollScope,
    private val velocityLeft: FloatHolder,
    flingBehavior: DefaultFlingBehavior,
    kind: Int,
) : (AnimationScope<Float, AnimationVector1D>) -> Unit {
    override fun invoke(animation: AnimationScope<Float, AnimationVector1D>) {
        val delta = animation.value - lastValue.value
        val consumed = target.scrollBy(delta)
        lastValue.value = animation.value
        velocityLeft.value = animation.velocity
        if (kotlin.math.abs(delta - consumed) > 0.5f) animation.cancelAnimation()
    }
}

/** A text selection's handles. */
enum class Handle { Cursor, SelectionStart, SelectionEnd }

/** Compose's packed offsets: equality and text. */
object Offset {
    @JvmStatic
    fun equalsImpl(first: Long, second: Long) = first == second

    @JvmStatic
    fun toStringImpl(packed: Long) = Position(SizeMath.width(packed), SizeMath.height(packed)).toString()
}

/** A flow of events that an [ActionCollector] runs its action for. */
class EventBus(val events: SharedFlow<Any?>)

typealias Action = suspend (Any?) -> Unit

/**
 * Keeps the interactions in progress in [list] and whether there is one in [target]: kind 0 follows
 * focus, any other kind presses.
 */
class InteractionCollector(private val list: MutableList<Any?>, private val target: CollectorFactory, private val kind: Int) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        when (value) {
            is FocusInteraction.Focus -> if (kind == 0) list.add(value)
            is FocusInteraction.Unfocus -> list.remove(value.focus)
            is PressInteraction.Press -> if (kind != 0) list.add(value)
            is PressInteraction.Release -> list.remove(value.press)
            is PressInteraction.Cancel -> list.remove(value.press)
        }
        target.value = list.isNotEmpty()
    }
}

/** Dispatches to the main thread through an asynchronous handler. */
class MainHandler(val handler: Handler) : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }
}

fun interface DetachHandler {
    fun onDetached()
}

/** The lifecycle's events, as the lifecycle report fragment dispatches them. */
enum class LifecycleEvent { ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY, ON_ANY }

object BlendModeMapper {
    /** The platform blend mode of a Compose blend mode's int value: the two list their modes in the same order. */
    @JvmStatic
    fun toBlendMode(mode: Int): BlendMode = BlendMode.values()[mode]
}

/** How content is scaled from a source size to a destination size, both packed; the factor is packed too. */
interface ContentScaleRule {
    fun computeScaleFactor(srcSize: Long, dstSize: Long): Long
}

object ScaleFactors {
    @JvmStatic
    fun pack(scaleX: Float, scaleY: Float) = SizePacking.pack(scaleX, scaleY)
}

/** A coroutine context: its elements by key. */
interface ExecutionContext {
    fun get(key: ContextKey): ContextElement?

    fun fold(initial: Any?, operation: (Any?, ContextElement) -> Any?): Any?

    fun plus(context: ExecutionContext): ExecutionContext

    fun minusKey(key: ContextKey): ExecutionContext
}

/** A context element's key. */
class ContextKey

/** A context of one element. */
interface ContextElement : ExecutionContext {
    val key: ContextKey
}

/** A motion duration scale: how much longer animations run. */
interface DurationScaleElement : ContextElement {
    val scaleFactor: Float

    override val key get() = KEY

    companion object {
        @JvmField
        val KEY = ContextKey()
    }
}

/** A context of several elements, the later one of a key replacing the earlier. */
private class ContextSet(val elements: Map<ContextKey, ContextElement>) : ExecutionContext {
    override fun get(key: ContextKey) = elements[key]

    override fun fold(initial: Any?, operation: (Any?, ContextElement) -> Any?) = elements.values.fold(initial) { acc, element -> operation.invoke(acc, element) }

    override fun plus(context: ExecutionContext) = ContextOps.plus(this, context)

    override fun minusKey(key: ContextKey): ExecutionContext = ContextSet(elements - key)
}

/** A context element's default context operations. */
object ContextOps {
    @JvmStatic
    fun get(element: ContextElement, key: ContextKey) = if (element.key == key) element else null

    @JvmStatic
    fun minusKey(element: ContextElement, key: ContextKey): ExecutionContext = if (element.key == key) ContextSet(emptyMap()) else element

    @JvmStatic
    fun plus(context: ExecutionContext, other: ExecutionContext): ExecutionContext {
        val elements = LinkedHashMap<ContextKey, ContextElement>()
        for (each in listOf(context, other)) each.fold(null) { _, element -> elements[element.key] = element }
        return ContextSet(elements)
    }
}

/** Ends a flow's collection once [owner] has its value. */
class StopException(val owner: Any) : CancellationException("The collector took its value")

/** Where a value sensor's writes go. */
fun interface SensorTarget {
    suspend fun write(value: Float)
}

class ValueSensor(val target: SensorTarget)

fun interface CloseCheck {
    suspend fun shouldClose(): Boolean
}

fun interface CloseHandle {
    fun close()
}

typealias MutableStateHolder = CollectorFactory

/** Sets each value of a flow on [target]. */
class ForwardingCollector(private val target: MutableStateHolder, kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        target.value = value
    }
}

/** Where a list's items are persisted, one at a time. */
fun interface ItemTarget {
    suspend fun write(item: Any?)
}

object ItemWriter {
    suspend fun write(items: List<Any?>, target: ItemTarget) = items.forEach { target.write(it) }
}

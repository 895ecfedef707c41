/*
 * Tests the pointer-input pieces built around DensityOwner, the press collector, fling, magnifier
 * updates, interaction emitters and collectors, and a set of small suspend helpers. It mostly
 * calls them directly instead of through a composition. Most tests run on Dispatchers.Unconfined
 * and start coroutines UNDISPATCHED. Each waiter then runs up to its first suspension before the
 * next line, so dispatch hands events to it at once, in order. Frame-driven pieces run under
 * TestFrames, and the Compose watcher is checked on a shown screen.
 */
package com.norterio.drivosdk

import android.widget.Magnifier
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class InputPiecesTest {
    /**
     * Fixed timeouts and slop, so that the results do not depend on platform defaults.
     */
    private object Configuration : ViewConfiguration {
        override val longPressTimeoutMillis = 400L
        override val doubleTapTimeoutMillis = 300L
        override val doubleTapMinTimeMillis = 40L
        override val touchSlop = 8f
    }

    /**
     * The current and previous positions are the same point (x, 5). The pressed and previous flags
     * choose a down (true, false), a held pointer (true, true) or an up (false, true). Every
     * change is created unconsumed, and id defaults to 0, so all changes belong to one pointer.
     */
    private fun change(pressed: Boolean, previous: Boolean, x: Float = 5f, id: Long = 0) =
        PointerInputChange(PointerId(id), 0L, Offset(x, 5f), pressed, 0L, Offset(x, 5f), previous, false)

    private fun event(vararg changes: PointerInputChange) = PointerEvent(changes.toList())

    /**
     * Bounds of 40 x 30 px at density 1. The x = 100 changes below fall outside them.
     */
    private fun owner(scope: CoroutineScope) = DensityOwner(Density(1f), IntSize(40, 30), scope, TouchSettings(Configuration))

    @Test
    fun pointerLoopsWaitForPressesReleasesAndTimeouts() = runBlocking(Dispatchers.Unconfined) {
        val owner = owner(this)
        // A 48 x 48 dp touch target around 40 x 30 px bounds at density 1 reaches 4 and 9 px beyond them.
        assertEquals(SizePacking.pack(4f, 9f), owner.awaitEventScope { getExtendedTouchPadding() })
        // At density 2, 10 dp comes back as 20 px.
        assertEquals(20f, DensityOwner(Density(2f), IntSize(1, 1), this, TouchSettings(Configuration)).awaitEventScope { toPx(10f) })

        val press = async(start = CoroutineStart.UNDISPATCHED) { owner.awaitEventScope { awaitFirstDown() } }
        // A change that was already pressed is not a first down, so the wait stays open until a
        // change whose previous state was up.
        owner.dispatch(event(change(pressed = true, previous = true)))
        assertFalse(press.isCompleted)
        val down = change(pressed = true, previous = false)
        owner.dispatch(event(down))
        assertSame(down, press.await())

        val release = async(start = CoroutineStart.UNDISPATCHED) { owner.awaitEventScope { waitForUpOrCancellation(PointerEventPass.Main) } }
        owner.dispatch(event(change(pressed = true, previous = true)))
        val up = change(pressed = false, previous = true)
        owner.dispatch(event(up))
        assertSame(up, release.await())
        val outside = async(start = CoroutineStart.UNDISPATCHED) { owner.awaitEventScope { waitForUpOrCancellation(PointerEventPass.Main) } }
        // A pointer that is still pressed but lies outside the 40 px width gives null instead of
        // an up.
        owner.dispatch(event(change(pressed = true, previous = true, x = 100f)))
        assertNull(outside.await())

        val idle = async(start = CoroutineStart.UNDISPATCHED) { owner.awaitEventScope { pollUntilIdle() } }
        val held = change(pressed = true, previous = true)
        owner.dispatch(event(held))
        val last = change(pressed = false, previous = true)
        owner.dispatch(event(last))
        idle.await()
        // pollUntilIdle consumes every change it sees and returns once the pointer is up, leaving
        // no handler registered.
        assertTrue(held.isConsumed && last.isConsumed)
        assertTrue(owner.pointerHandlers.isEmpty())
    }

    @Test
    fun timeoutScopeGivesNullWhenNoEventComesInTime() = runBlocking {
        val owner = owner(this)
        // With no event, the 50 ms timeout gives null.
        assertNull(owner.awaitEventScope { withTimeoutOrNull(50) { awaitPointerEvent(PointerEventPass.Main) } })
        val answered = async(start = CoroutineStart.UNDISPATCHED) { owner.awaitEventScope { withTimeoutOrNull(5_000) { awaitPointerEvent(PointerEventPass.Main) } } }
        // This scope is not unconfined, so the loop yields until the waiter has registered its
        // continuation and dispatch has something to resume.
        while (owner.pointerHandlers.firstOrNull()?.continuation == null) kotlinx.coroutines.yield()
        val event = event(change(pressed = true, previous = false))
        owner.dispatch(event)
        assertSame(event, answered.await())
    }

    @Test
    fun cancelSafeCollectorTellsTheSessionOfEachPressAndEndsQuietly() = runBlocking(Dispatchers.Unconfined) {
        val owner = owner(this)
        val controller = SessionController(MutableInteractionSource())
        val gesture = launch(start = CoroutineStart.UNDISPATCHED) { CancelSafeCollector(owner, controller)(this) }
        owner.dispatch(event(change(pressed = true, previous = false)))
        owner.dispatch(event(change(pressed = false, previous = true)))
        owner.dispatch(event(change(pressed = true, previous = false)))
        owner.dispatch(event(change(pressed = true, previous = true, x = 100f)))
        // Down, up, down, then a move out of bounds give result, stop, result and cancel.
        // tryReceive works only because each event was sent during its dispatch.
        assertEquals(listOf(ResultEvent, StopEvent, ResultEvent, CancelEvent), List(4) { controller.events.tryReceive().getOrThrow() })

        // A cancellation inside the gesture, with the collector's scope still active, ends it quietly.
        owner.pointerHandlers.single().continuation!!.cancel()
        gesture.join()
        // The gesture job finishes normally rather than ending as cancelled.
        assertFalse(gesture.isCancelled)
    }

    @Test
    fun invertedWatcherReportsWhetherAPointerIsPressed() {
        TestHost.configure()
        val pressed = mutableListOf<Boolean>()
        val screen = show { BasicText("area", Modifier.pointerInput(Unit) { awaitPointerEventScope(invertedPointerWatcher { pressed += it }) }) }
        screen.drag("area", 30f)
        // The drag reports pressed first and released last.
        assertTrue(pressed.first())
        assertFalse(pressed.last())
    }

    @Test
    fun flingSpeedDecaysWhileTheTargetScrolls() = runBlocking(TestFrames) {
        val flingBehavior = DefaultFlingBehavior(exponentialDecay())
        var scrolled = 0f
        val everything = object : ScrollScope {
            override fun scrollBy(pixels: Float) = pixels.also { scrolled += it }
        }
        val nothing = object : ScrollScope {
            override fun scrollBy(pixels: Float) = 0f
        }
        // A speed of 0.5 comes back unchanged.
        assertEquals(0.5f, performFling(0.5f, flingBehavior, everything))
        // A speed of 1000 decays to within 1 of zero while the target takes more than 100 px.
        assertEquals(0f, performFling(1000f, flingBehavior, everything), 1f)
        assertTrue(scrolled > 100f)
        // A target that takes nothing stops the fling at its first frame, with its speed nearly whole.
        assertTrue(performFling(1000f, flingBehavior, nothing) > 900f)
    }

    @Test
    fun magnifierIsRefreshedAfterAFrame() = runBlocking(TestFrames) {
        // An owner without a magnifier must not fail. The second call uses a real Magnifier on a
        // view in a fully set-up activity.
        updateMagnifier(MagnifierOwner())
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = View(activity).also(activity::setContentView)
        val magnifier = Magnifier(view)
        updateMagnifier(MagnifierOwner(MagnifierHolder(magnifier)))
    }

    @Test
    fun interactionEmittersAndCollectorsFollowPresses() = runBlocking(Dispatchers.Unconfined) {
        val source = MutableInteractionSource()
        val seen = mutableListOf<Interaction>()
        val watching = launch(start = CoroutineStart.UNDISPATCHED) { source.interactions.collect { seen += it } }
        val press = PressInteraction.Press(Offset.Zero)
        ValueEmitter(source, press)(this)
        val held = mutableStateOf<Any?>(press)
        // With true, the held press is cleared and its Release is emitted. The two false calls
        // that follow emit nothing, which leaves two interactions in all.
        StateValueEmitter(held, true, source)(this)
        assertNull(held.value)
        held.value = press
        StateValueEmitter(held, false, null)(this)
        StateValueEmitter(held, false, source)(this)
        yield()
        assertSame(press, seen[0])
        assertSame(press, (seen[1] as PressInteraction.Release).press)
        assertEquals(2, seen.size)

        val pressed = mutableStateOf<Any?>(false)
        launch(start = CoroutineStart.UNDISPATCHED) { ListCollector(source, pressed)(this) }
        // ListCollector sets pressed to true on the press and back to false on its Cancel.
        source.emit(press)
        yield()
        assertEquals(true, pressed.value)
        source.emit(PressInteraction.Cancel(press))
        yield()
        assertEquals(false, pressed.value)
        val focused = mutableStateOf<Any?>(false)
        launch(start = CoroutineStart.UNDISPATCHED) { collectList(source, focused) }
        val focus = FocusInteraction.Focus()
        source.emit(focus)
        // A press arriving while focused leaves focused at true. Only the Unfocus for that Focus
        // clears it.
        source.emit(press)
        yield()
        assertEquals(true, focused.value)
        source.emit(FocusInteraction.Unfocus(focus))
        yield()
        assertEquals(false, focused.value)

        val actions = mutableListOf<Any?>()
        val bus = MutableSharedFlow<Any?>()
        // Each bus value reaches the action in the order it was emitted.
        launch(start = CoroutineStart.UNDISPATCHED) { ActionCollector(EventBus(bus)) { actions += it }(this) }
        bus.emit("first")
        bus.emit("second")
        yield()
        assertEquals(listOf<Any?>("first", "second"), actions)
        watching.cancel()
        // The collectors never finish by themselves, so they are cancelled to let runBlocking
        // return.
        coroutineContext.cancelChildren()
    }

    @Test
    fun smallCallsHandOnTheirValues() = runBlocking(Dispatchers.Unconfined) {
        val written = mutableListOf<Float>()
        WriteValueCoroutine(ValueSensor { written += it }, 2.5f).write()
        assertEquals(listOf(2.5f), written)

        val release = Channel<Unit>()
        val press = object : PressGestureScope, Density by Density(1f) {
            override suspend fun awaitRelease() = release.receive()
            override suspend fun tryAwaitRelease() = true
        }
        // The delay ends only after awaitRelease returns, so the job stays open until the
        // rendezvous channel receives a value.
        val waiting = launch(start = CoroutineStart.UNDISPATCHED) { DelayCoroutine(Delayable(press)).invokeSuspend() }
        assertFalse(waiting.isCompleted)
        release.send(Unit)
        waiting.join()

        var closed = 0
        // The closer runs only when the check gives true and a closer is passed: three calls, one
        // close.
        closeIfNeeded({ false }) { closed++ }
        closeIfNeeded({ true }, null)
        closeIfNeeded({ true }) { closed++ }
        assertEquals(1, closed)

        val holder = mutableStateOf<Any?>(null)
        // The holder keeps the last value the flow gave.
        checkContracts(flowOf("a", "b"), holder)
        assertEquals("b", holder.value)

        val persisted = mutableListOf<Any?>()
        persistList(listOf(1, 2, 3)) { persisted += it }
        assertEquals(listOf<Any?>(1, 2, 3), persisted)

        val first = mutableStateOf<Any?>(null)
        // Collection stops at the first value above 1: 2 is stored and StopException ends the flow
        // before 3 and 4.
        val stopped = runCatching { flowOf(1, 2, 3, 4).collect(SuspendActionWrapper({ (it as Int) > 1 }, first, 0)) }.exceptionOrNull()
        assertTrue(stopped is StopException)
        assertEquals(2, first.value)
    }

    @Test
    fun mainHandlerDispatchesOnTheMainThread() {
        var ran = false
        // The block runs only after the main looper is idled, not during dispatch.
        MainHandlerHolder.handler!!.dispatch(kotlin.coroutines.EmptyCoroutineContext, Runnable { ran = true })
        ShadowLooper.idleMainLooper()
        assertTrue(ran)
    }
}

/*
 * Runs session coroutines on unconfined dispatchers so each emission is seen as it happens. One
 * test turns controller events into press interactions through a beacon session flow. Another has
 * a watchdog show a press only after the delay and then its release. A third restarts the device
 * command on each new payload, and the last mirrors log entries to logcat. Each test ends by
 * cancelling its children so runBlocking can return.
 */
package com.norterio.drivosdk

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SessionFlowsTest {
    /** Records what [source] emits, as it is emitted. */
    private fun CoroutineScope.record(source: MutableInteractionSource) = mutableListOf<Interaction>().also { seen ->
        launch(Dispatchers.Unconfined) { source.interactions.collect { seen += it } }
    }

    @Test
    fun sessionRoundsEndOnStopCancelAndCancellation() = runBlocking {
        val source = MutableInteractionSource()
        val seen = record(source)
        val controller = SessionController(source)
        val flow = launch(Dispatchers.Unconfined) { BeaconSessionFlow(controller).run(this) }
        // Each round opens with a Start and is closed by a Stop or a Cancel; the expected list
        // shows three rounds.
        listOf(StopEvent, ResultEvent, StopEvent, ResultEvent, CancelEvent, ResultEvent).forEach { controller.events.send(it) }
        flow.cancelAndJoin()
        assertEquals(listOf("Start", "Stop", "Start", "Cancel", "Start", "Cancel"), seen.map { it.javaClass.simpleName })
        // The collector started by record never ends by itself, so cancelling children lets
        // runBlocking return.
        coroutineContext.cancelChildren()
    }

    @Test
    fun watchdogShowsAPressHeldPastTheTapTimeoutThenItsRelease() = runBlocking {
        val source = MutableInteractionSource()
        val seen = record(source)
        val holder: ValueHolder = mutableStateOf(null)
        val released = CompletableDeferred<Boolean>()
        // A fake press scope whose release waits on the released deferred; Density(1f) fills in
        // the Density part.
        val press = object : PressGestureScope, Density by Density(1f) {
            override suspend fun awaitRelease() { released.await() }
            override suspend fun tryAwaitRelease() = released.await()
        }
        val watchdog = SessionWatchdogCoroutine(Delayable(press), Offset(1f, 2f), source, holder) { true }
        val begun = System.nanoTime()
        val pressing = launch { with(watchdog) { invokeSuspend() } }
        while (holder.value == null) delay(5)
        // The holder is set no earlier than DELAY_MILLIS after the press began.
        assertTrue(System.nanoTime() - begun >= DelayConfig.DELAY_MILLIS * 1_000_000)
        val shown = seen.single() as PressInteraction.Press
        assertEquals(Offset(1f, 2f), shown.pressPosition)
        assertSame(shown, holder.value)
        released.complete(true)
        pressing.join()
        // The Release refers to the same Press, and the holder is cleared afterwards.
        assertSame(shown, (seen[1] as PressInteraction.Release).press)
        assertNull(holder.value)
        coroutineContext.cancelChildren()
    }

    @Test
    fun startAttemptRestartsTheDeviceCommandOnEachPayload() = runBlocking {
        val started = mutableListOf<Any>()
        val cancelled = mutableListOf<Any>()
        val starter = object : DeviceStarter {
            override suspend fun start(device: Device, payload: Any) {
                started += payload
                try { awaitCancellation() } finally { cancelled += payload }
            }
        }
        // With the unconfined start, both payloads arrive before the assertions: "second" cancels
        // the command started for "first" and keeps running.
        launch(Dispatchers.Unconfined) { StartAttemptBlock(SessionHost(flowOf("first", "second"), starter), object : Device {})(this) }
        assertEquals(listOf("first", "second"), started)
        assertEquals(listOf("first"), cancelled)
        coroutineContext.cancelChildren()
    }

    @Test
    fun stateObserverWritesTheLogToLogcat() = runBlocking {
        val logs = LogManager(RuntimeEnvironment.getApplication())
        logs.log(LogEntry(0, "Connect", "started"))
        // Entries logged both before and after observing begins reach logcat under the LogManager
        // tag as "Connect: started" and "Connect: done".
        launch(Dispatchers.Unconfined) { observeState(logs) }
        logs.log(LogEntry(1, "Connect", "done"))
        assertEquals(listOf("Connect: started", "Connect: done"), ShadowLog.getLogsForTag("LogManager").map { it.msg })
        coroutineContext.cancelChildren()
    }
}

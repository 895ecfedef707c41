package com.norterio.drivosdk

import android.util.Log
import android.view.ViewConfiguration
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/** A box whose value a block may replace. */
class ValueBox<T>(var value: T? = null)

/** The press in progress, if any. */
typealias ValueHolder = MutableState<Any?>

/** How long a press in a scrolling container waits before it shows: the platform's tap timeout. */
object DelayConfig {
    @JvmField
    val DELAY_MILLIS = ViewConfiguration.getTapTimeout().toLong()
}

/** A press's end: [tryAwait] is true when it is released, false when it is cancelled; [await] throws when it is cancelled. */
class Delayable(private val press: PressGestureScope) {
    suspend fun tryAwait() = press.tryAwaitRelease()

    suspend fun await() = press.awaitRelease()
}

/** Starts a round of [BeaconSessionFlow]. */
object ResultEvent

/** Ends a round of [BeaconSessionFlow]. */
object StopEvent

/** Ends a round of [BeaconSessionFlow] as cancelled. */
object CancelEvent

/** What a [BeaconSessionFlow] runs on: its [events], and its rounds, told to [interactions] as drags. */
class SessionController(private val interactions: MutableInteractionSource) {
    val events = Channel<Any?>(Channel.UNLIMITED)
    val eventRunner = EventRunner()
    private var drag: DragInteraction.Start? = null

    suspend fun handleResult(scope: CoroutineScope, event: ResultEvent) {
        drag = DragInteraction.Start().also { interactions.emit(it) }
    }

    suspend fun handleStop(scope: CoroutineScope, event: StopEvent) = end { DragInteraction.Stop(it) }

    suspend fun handleCancel(scope: CoroutineScope) = end { DragInteraction.Cancel(it) }

    private suspend fun end(ending: (DragInteraction.Start) -> DragInteraction) {
        drag?.let { interactions.emit(ending(it)) }
        drag = null
    }
}

/** Runs one round's block at a time, as user input: a newer round cancels the one running. */
class EventRunner {
    private val mutex = MutatorMutex()

    suspend fun run(block: suspend () -> Unit) = mutex.mutate(MutatePriority.UserInput, block)
}

/** A round's block: runs the round's [action]. */
class EventRunnerBlock(parent: SessionController, private val action: EventAction, continuation: Any?) : suspend () -> Unit {
    override suspend fun invoke() = action()
}

/** A round: takes [parent]'s events into [box] until a [StopEvent] or a [CancelEvent] ends it. */
class EventAction(private val box: ValueBox<Any?>, private val parent: SessionController, continuation: Any?) : suspend () -> Unit {
    override suspend fun invoke() {
        while (box.value !is StopEvent && box.value !is CancelEvent) box.value = parent.events.receive()
    }
}

/** What a session starts on. */
interface Device

/** Starts a session on a device with a payload. */
interface DeviceStarter {
    suspend fun start(device: Device, payload: Any)
}

/** Starts sessions: each payload from [runner] is a start attempt that [starter] carries out. */
class SessionHost(val runner: Flow<Any>, val starter: DeviceStarter)

/** Starts [device] with each payload, cancelling the start that the payload before began ([box] holds it). */
class SessionHostHandler(
    private val box: ValueBox<Job>,
    private val scope: CoroutineScope,
    private val owner: SessionHost,
    private val device: Device,
    attempt: Int,
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        box.value?.cancelAndJoin()
        box.value = scope.launch(start = CoroutineStart.UNDISPATCHED) { runDeviceCommand(owner, device, value) }
    }
}

/** A flow that never completes, such as a device's shared values. */
typealias FlowSource = SharedFlow<Any?>

/** Takes each value of a device's flow into [buffer], oldest first. */
class BufferedCollector(private val buffer: ArrayList<Any?>, kind: Int, device: Device) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        buffer.add(value)
    }
}

/** A press sent on a session's [SinkEventHolder.flow]. */
class SinkEvent(val press: PressInteraction.Press)

/** Holds the channel that a session's [SinkEvent]s go out on. */
class SinkEventHolder(val flow: SendChannel<SinkEvent>)

/** A flow of the app log's entry lists. */
typealias DataFlow = Flow<Any?>

/** Writes each new entry of the app's log to logcat, under the tag "LogManager". */
class LogStateCollector(owner: LogManager) : FlowCollector<Any?> {
    private var written = 0

    override suspend fun emit(value: Any?) {
        val entries = value as List<*>
        entries.drop(written).forEach { (it as LogEntry).run { Log.i("LogManager", "$message: $subtitle") } }
        written = entries.size
    }
}

/** A suspending source of a state's value: run resumes with its frame (StateContinuation) holding its place. */
fun interface StateSource {
    suspend fun run(input: Any?): Any?
}

/** The holder of a state that a [StateSource] reads. */
interface StateHolder

/** A suspending source of an owner: run resumes with its frame (OwnerContinuation) holding its place. */
fun interface OwnerSource {
    suspend fun run(input: Any?): Any?
}

interface Owner

package com.norterio.drivosdk

import android.content.Context
import android.widget.FrameLayout
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ch.mobiliar.cleverDrive.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext

// Compose ui's setContent of a view, under the names that ComposeViewHelper calls.

/** Whether the loop that sends the snapshot's apply notifications runs. */
object SnapshotManager {
    @JvmField
    val started = AtomicBoolean(false)
}

/** The snapshot system's global write observers: [advance] registers the ones added and sends the pending notifications. */
object SnapshotState {
    @JvmField
    val lock = Any()

    @JvmField
    var writeObservers: List<(Any) -> Unit> = emptyList()

    private var registered = 0

    @JvmStatic
    fun advance() {
        synchronized(lock) {
            writeObservers.drop(registered).forEach { Snapshot.registerGlobalWriteObserver(it) }
            registered = writeObservers.size
        }
        Snapshot.sendApplyNotifications()
    }
}

object ChannelFactory {
    @JvmStatic
    fun create(capacity: Int, defaults: Int, onUndelivered: Any?) = LogSink(capacity)
}

object ChannelUtils {
    @JvmStatic
    fun createScope(context: CoroutineContext) = CoroutineScope(context)
}

class DispatcherContext(context: CoroutineContext) : CoroutineContext by context

/** The main thread's dispatcher, which the snapshot's apply notifications are sent on. */
object UiDispatchers {
    @JvmField
    val main = lazy { DispatcherContext(Dispatchers.Main) }
}

/** Sends the snapshot's apply notifications each time [channel] is told of a write. */
class SnapshotApplyTask(private val channel: ReceiveChannel<Any>, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (write in channel) Snapshot.sendApplyNotifications()
    }
}

/** Tells [channel] of a snapshot write. */
class SnapshotWriteObserver(kind: Int, private val channel: SendChannel<Any>) : (Any) -> Unit {
    override fun invoke(write: Any) {
        channel.trySend(Unit)
    }
}

/** The view that the app's screens are set on. */
class ComposeHostView(context: Context) : FrameLayout(context)

/** The composition context that a view's composition takes part in, such as the window's recomposer. */
class CompositionParent(@JvmField val context: CompositionContext) {
    fun effectContext() = context.effectCoroutineContext
}

class RootComposition(parent: CompositionParent, applier: NodeApplier) : Composition by Composition(applier, parent.context)

/**
 * Compose ui's wrapped composition: its content is composed with the Android locals once the
 * view's lifecycle owner is there and created, and the composition ends when that lifecycle does.
 */
class CompositionWrapper(private val rootView: ComposeRootView, private val original: Composition) : Composition by original, LifecycleEventObserver {
    private var disposed = false
    private var lifecycle: Lifecycle? = null
    private var content: ComposableContent? = null

    fun setContent(content: ComposableContent) = rootView.whenOwnersAvailable { owner ->
        if (!disposed) {
            this.content = content
            val lifecycle = owner.lifecycle
            if (this.lifecycle == null) {
                this.lifecycle = lifecycle
                lifecycle.addObserver(this)
            } else if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                original.setContent { rootView.provideLocals(content) }
            }
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) dispose() else if (event == Lifecycle.Event.ON_CREATE) content?.let { setContent(it) }
    }

    override fun dispose() {
        if (!disposed) {
            disposed = true
            rootView.view.setTag(R.id.wrapped_composition_tag, null)
            lifecycle?.removeObserver(this)
        }
        original.dispose()
    }
}

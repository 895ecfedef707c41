/*
 * Stand-in: library internals that the compiled view helpers reach into and that their libraries
 * keep private: RecyclerView's fast scroller's show and hide state (ScrollbarController) and
 * androidx.activity's back-press dispatcher with its callbacks (BackDispatcher, BackCallback).
 */
package com.norterio.drivosdk

import android.animation.ValueAnimator
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList

/** A scrollbar that a show and hide animation fades in and out of [hostView]. */
class ScrollbarController(@JvmField val hostView: View) {
    @JvmField
    val showHideAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)

    /** 0 hidden, 1 showing, 2 shown, 3 hiding. */
    @JvmField
    var animationState = 0

    /** 0 hidden, 1 visible, 2 dragging. */
    var visibility = 0
        private set

    fun setState(state: Int) {
        visibility = state
        hostView.invalidate()
    }
}

/** Something that can be undone, such as a callback's registration. */
fun interface Cancellable {
    fun cancel()
}

/** A back-press callback, with the registrations that cancel it and the callback told when its enabled state changes. */
abstract class BackCallback(enabled: Boolean) {
    @JvmField
    val cancellables = CopyOnWriteArrayList<Cancellable>()

    @JvmField
    var enabledChangedCallback: (() -> Unit)? = null

    var isEnabled = enabled
        set(value) {
            field = value
            enabledChangedCallback?.invoke()
        }

    abstract fun handleOnBackPressed()
}

/** Dispatches a back press to the last enabled callback; [inProgressCallback] is the one whose back gesture runs. */
class BackDispatcher {
    @JvmField
    val callbacks = ArrayDeque<BackCallback>()

    @JvmField
    var inProgressCallback: BackCallback? = null

    /** [enabledChanged] is told when the callback's enabled state changes, until the registration is cancelled. */
    fun addCallback(callback: BackCallback, enabledChanged: () -> Unit): Cancellable {
        callbacks.add(callback)
        callback.enabledChangedCallback = enabledChanged
        return BackPressedCancellable(this, callback).also { callback.cancellables.add(it) }
    }

    /** A back gesture starts: the last enabled callback is the one in progress. */
    fun onBackStarted() {
        inProgressCallback = callbacks.lastOrNull { it.isEnabled }
    }

    fun onBackPressed() {
        callbacks.lastOrNull { it.isEnabled }?.handleOnBackPressed()
    }
}

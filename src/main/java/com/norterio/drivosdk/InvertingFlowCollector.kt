package com.norterio.drivosdk

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Pointer input loop that awaits every event in the initial pass and reports the negated
 * [PointerEventChecks.test] result for that event to [callback]. It never returns on its own.
 */
internal fun invertedPointerWatcher(callback: PointerStateCallback): suspend AwaitPointerEventScope.() -> Unit = {
    var event = awaitPointerEvent(PointerEventPass.Initial)
    while (true) {
        // Reports once per event, the first included, with the check negated. Only cancellation
        // stops the loop.
        callback.invoke(!PointerEventChecks.test(event))
        event = awaitPointerEvent(PointerEventPass.Initial)
    }
}

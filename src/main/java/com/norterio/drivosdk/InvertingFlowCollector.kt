package com.norterio.drivosdk

import androidx.compose.ui.input.pointer.AwaitPointerEventScope as PointerEventAwaitScope
import androidx.compose.ui.input.pointer.PointerEventPass as PointerPassKind

/**
 * Pointer input loop that awaits every event in the initial pass and reports the negated
 * [PointerEventChecks.test] result for that event to [callback]. It never returns on its own.
 */
internal fun invertedPointerWatcher(callback: PointerStateCallback): suspend PointerEventAwaitScope.() -> Unit = {
    var modifierNodesInPlay = awaitEvent(PointerPassKind.Initial)
    while (true) {
        // Reports once per event, the first included, with the check negated. Only cancellation
        // stops the loop.
        callback.invoke(!PointerEventChecks.test(modifierNodesInPlay))
        modifierNodesInPlay = awaitEvent(PointerPassKind.Initial)
    }
}

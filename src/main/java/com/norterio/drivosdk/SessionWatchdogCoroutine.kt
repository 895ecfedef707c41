package com.norterio.drivosdk

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

class SessionWatchdogCoroutine(
    private val timer: Delayable,
    private val pressPosition: Offset,
    private val sink: MutableInteractionSource,
    private val holder: ValueHolder,
    private val scope: CoroutineScopeHolder
) {
    suspend fun CoroutineScope.invokeSuspend() {
        val job = CoroutineLauncher.launch(this, null, null, { ConditionalDelayBlock(
            scope, pressPosition, sink, holder)() }, 3)
        // released records whether the timer was released in time, before the delayed block's
        // state is inspected.
        val released = timer.tryAwait()
        if (!job.isActive) {
            // The delayed block already ran: finish the event it may have started.
            val press = holder.value as PressInteraction.Press?
            if (press != null) {
                sink.emit(if (released) PressInteraction.Release(press) else PressInteraction.Cancel(press))
            }
            holder.value = null
            return
        }
        // Join after cancel so the delayed block has fully stopped before the new press is
        // emitted and the holder cleared.
        job.cancel(null)
        job.join()
        // Without a release no event is emitted, but the holder is still cleared on every path.
        if (!released) {
            holder.value = null
            return
        }
        val press = PressInteraction.Press(pressPosition)
        sink.emit(press)
        sink.emit(PressInteraction.Release(press))
        holder.value = null
    }
}

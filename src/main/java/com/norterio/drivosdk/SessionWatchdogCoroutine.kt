package com.norterio.drivosdk

import androidx.compose.foundation.interaction.MutableInteractionSource as EventSink
import androidx.compose.foundation.interaction.PressInteraction.Cancel as FailedSinkWrapper
import androidx.compose.foundation.interaction.PressInteraction.Press as SessionSink
import androidx.compose.foundation.interaction.PressInteraction.Release as SinkWrapper
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job as LaunchedJob

class SessionWatchdogCoroutine(
    private val timer: Delayable,
    private val timeoutMillis: Offset,
    private val sink: EventSink,
    private val holder: ValueHolder,
    private val scope: CoroutineScopeHolder
) {
    suspend fun CoroutineScope.invokeSuspend() {
        val job = CoroutineLauncher.launch(this, null, null, { ConditionalDelayBlock(
            scope, timeoutMillis, sink, holder)() }, 3)
        // released records whether the timer was released in time, before the delayed block's
        // state is inspected.
        val released = timer.tryAwait()
        if (!job.isActive) {
            // The delayed block already ran: finish the event it may have started.
            val d = holder.value as SessionSink?
            if (d != null) {
                sink.emit(if (released) SinkWrapper(d) else FailedSinkWrapper(d))
            }
            holder.value = null
            return
        }
        // Join after cancel so the delayed block has fully stopped before the new session is
        // emitted and the holder cleared.
        job.cancel(null)
        (job as LaunchedJob).join()
        // Without a release no event is emitted, but the holder is still cleared on every path.
        if (!released) {
            holder.value = null
            return
        }
        val sessionInfo = SessionSink(timeoutMillis)
        sink.emit(sessionInfo)
        sink.emit(SinkWrapper(sessionInfo))
        holder.value = null
    }
}

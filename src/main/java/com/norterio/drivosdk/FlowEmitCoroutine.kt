package com.norterio.drivosdk

import androidx.compose.foundation.interaction.PressInteraction.Press as Sink

private suspend fun emitFlow(session: SessionHolder2, target: Sink) {
    // The target is wrapped in a SinkEvent before it is sent.
    session.flow.send(SinkEvent(target))
}

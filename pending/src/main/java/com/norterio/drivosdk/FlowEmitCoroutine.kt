package com.norterio.drivosdk

private suspend fun emitFlow(session: SessionHolder2, target: Sink) {
    // The target is wrapped in a SinkEvent before it is sent.
    session.flow.send(SinkEvent(target))
}

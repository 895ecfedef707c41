package com.norterio.drivosdk


// Collecting this source never completes normally.
suspend fun throwAfterFlow(flow: FlowSource, frame: FrameHandler) {
    // The exception escapes this function uncaught and reaches the caller.
    flow.collect(frame)
}
